/*
 * Tints a landscape at distance 1500: the "body" child gets the air transform, an optional "snow"
 * child gets the "snow" transform, and the "lights" child is shown only when the sky colour model
 * reports lights on, then tinted with the "light" transform. Attach and any full or light change
 * rerun the same update.
 */
package app.landscape.content;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Stage;

import app.gradient.ColorTransforms;
import app.landscape4.LandscapeDelta;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class LightsSnowLandscape extends LandscapePart {

    public LightsSnowLandscape(String name) {
        super(name);
        setDistance(1500);
    }

    private void update() {
        boolean isNight = context.skyColorModel.isLightOn();
        // Three separate Stage arrays (getV, getV1, getV2) hold the air, light and snow
        // transforms, so filling one does not overwrite another.
        float[] myAirColorTransform = Stage.Companion.getInstance().getV();
        context.applyColorTransform(myAirColorTransform, 1500);

        float[] myLightColorTransform = Stage.Companion.getInstance().getV1();
        context.applyColorTransform(myLightColorTransform, 1500, "light");

        DisplayObject lights = getContainer().getChildByNameOrNull("lights");
        ColorTransforms.apply(getContainer().getChildByNameOrNull("body"), myAirColorTransform);
        DisplayObject snow = getContainer().getChildByNameOrNull("snow");

        if (snow != null) {
            float[] myLocalColorTransform = Stage.Companion.getInstance().getV2();
            context.applyColorTransform(myLocalColorTransform, 1500, "snow");
            ColorTransforms.apply(snow, myLocalColorTransform);
        }

        // Called without a null check, so the container needs a child named "lights"; when lights
        // are off it is hidden and its tint is skipped.
        lights.setVisible(isNight);
        if (!isNight) {
            return;
        }

        ColorTransforms.apply(lights, myLightColorTransform);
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
        if (delta.all || delta.lightChanged) {
            update();
        }
    }
}
