/*
 * Renders one lantern. Its body always gets the distance colour transform for "ground", and its
 * light clip is shown only while the sky model reports lights on. It recomputes on attach and on
 * context changes flagged as all or light-changed, and detach has nothing to release.
 */
package app.village;

import app.landscape4.LandscapeDelta;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class LanternPart extends LandscapePart {
    public LanternPart(String name) {
        super(name);
    }

    private void update() {
        boolean isNight = this.context.skyColorModel.isLightOn();
        DisplayObjectContainer c = getContainer();
        DisplayObject bodyMc = c.getChildByNameOrNull("body_mc");
        DisplayObject lightMc = c.getChildByNameOrNull("light_mc");
        setDistanceColorTransform(bodyMc, 200.0f, "ground");
        lightMc.setVisible(isNight);
        if (isNight) {
            setDistanceColorTransform(lightMc, 200.0f, "light");
        }
    }

    @Override
    protected void doAttach() {
        update();
    }

    @Override
    protected void doDetach() {
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        // Moment changes alone do not refresh a lantern, because only the light state is read.
        if (delta.all || delta.lightChanged) {
            update();
        }
    }
}
