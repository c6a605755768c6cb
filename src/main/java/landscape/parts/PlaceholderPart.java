/*
 * Handles a landscape part whose display object is a TextureQuad, tinted for distance 500 and the
 * season's surface. It recolors on attach, on full context changes and on light changes. Start,
 * detach, dispose and the sound stops on play do no work.
 */
package landscape.parts;

import app.landscape4.LandscapeDelta;
import rs.lib.mp.pixi.TextureQuad;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class PlaceholderPart extends LandscapePart {
    public PlaceholderPart(String name) {
        super(name);
    }

    @Override
    protected void doStart() {

    }

    @Override
    protected void doAttach() {
        update();
    }

    @Override
    protected void doDetach() {

    }

    @Override
    protected void doDispose() {

    }

    @Override
    protected void doPlay(boolean play) {
        stopSounds();
        stopAmbient();
    }

    private void stopAmbient() {
    }

    private void stopSounds() {

    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.all) {
            update();
            return;
        }

        if (delta.lightChanged) {
            updateLight();
        }
    }

    private void update() {
        updateLight();
    }

    private void updateLight() {
        // dob must be a TextureQuad, otherwise the cast throws.
        TextureQuad quad = (TextureQuad) dob;
        setDistanceColorTransform(quad, 500, SeasonUtil.getSurfaceType(context));
    }
}
