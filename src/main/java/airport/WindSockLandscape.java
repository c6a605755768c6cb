/*
 * Draws an animated wind sock for a landscape and keeps it in step with the landscape context.
 * doAttach builds the sock clip, places it using the vector scale and wraps it in a WindSock. It
 * then pushes the current wind speed and colors. Context changes are routed by kind: a full or
 * weather change refreshes both wind and light, while a light-only change recolors the parts. The
 * play state is forwarded to the WindSock once it exists.
 */
package airport;

import app.gradient.ColorTransforms;
import app.landscape4.LandscapeDelta;
import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.SubTextureMovieClip;

import yo.lib.gl.effects.windSock.WindSock;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class WindSockLandscape extends LandscapePart {
    private WindSock windSock;

    public WindSockLandscape() {
        super("windSock_mc");
    }

    /**
     * Does nothing until doAttach has built the wind sock. After that it pushes the context's wind
     * speed and then recolors, so a weather change refreshes both motion and light.
     */
    private void update() {
        if (this.windSock == null) {
            return;
        }
        float windSpeed = this.context.getWindSpeed();
        this.windSock.setWindSpeed(windSpeed);
        this.updateLight();
    }

    private void updateLight() {
        DisplayObjectContainer displayObjectContainer = this.getContainer();
        // Only grass_mc is null-checked below, so sock_mc, pole_mc and poleLight_mc must be
        // present in the container.
        DisplayObject dob = displayObjectContainer.getChildByNameOrNull("sock_mc");
        DisplayObject dob2 = displayObjectContainer.getChildByNameOrNull("pole_mc");
        DisplayObject dob3 = displayObjectContainer.getChildByNameOrNull("poleLight_mc");
        DisplayObject dob4 = displayObjectContainer.getChildByNameOrNull("grass_mc");
        boolean lightOn = this.context.skyColorModel.isLightOn();
        dob3.setVisible(lightOn);
        // The context fills this array in place. It is used unchanged for the grass, and also for
        // the sock and pole when the light is off.
        float[] airTransform = this.getStage().getV();
        this.context.applyColorTransform(airTransform, 100.0f);
        float[] transform = airTransform;
        if (lightOn) {
            // Blend the lamp color with the light transform for the lit parts
            float[] lightColor = this.getStage().getV1();
            ColorUtils.setRgb(lightColor, 15663035);
            float[] lightTransform = this.getStage().getV2();
            this.context.applyColorTransform(lightTransform, 100.0f, "light");
            transform = ColorUtils.combine(lightColor, lightTransform);
            ColorTransforms.apply(dob3, transform);
        }
        ColorTransforms.apply(dob, transform);
        ColorTransforms.apply(dob2, transform);
        if (dob4 != null) {
            ColorTransforms.apply(dob4, airTransform);
        }
    }

    @Override
    protected void doAttach() {
        float vectorScale = this.getVectorScale();
        SubTextureMovieClip subTextureMovieClip = (SubTextureMovieClip) this.buildDobForKey("Sock");
        if (subTextureMovieClip == null) {
            return;
        }
        // Pivot and position scale with vectorScale. At a scale of 2, the pivot sits at (0, 12)
        // and the clip at (0, -224).
        float offset = 0.0f * vectorScale;
        subTextureMovieClip.setPivotX(offset);
        subTextureMovieClip.setPivotY(6.0f * vectorScale);
        subTextureMovieClip.setX(offset);
        subTextureMovieClip.setY(vectorScale * -112.0f);
        DisplayObjectContainer dob = this.getContainer();
        this.windSock = new WindSock(dob, subTextureMovieClip);
        this.windSock.setPlay(this.isPlay());
        this.update();
    }

    @Override
    protected void doDetach() {
        WindSock windSock = this.windSock;
        if (windSock != null) {
            windSock.dispose();
        }
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta landscapeDelta) {
        // Example: all=false, weatherChanged=false, lightChanged=true only recolors. all=true, or
        // a weather change, runs the full update.
        if (!landscapeDelta.all && !landscapeDelta.weatherChanged) {
            if (landscapeDelta.lightChanged) {
                this.updateLight();
            }
            return;
        }
        this.update();
    }

    @Override
    protected void doPlay(boolean play) {
        // Before a successful attach the field is null and the play state is not stored anywhere.
        WindSock windSock = this.windSock;
        if (windSock == null) {
            return;
        }
        windSock.setPlay(play);
    }
}
