/*
 * Swings one branch group of a tree in the wind. Children become swaying branches, and block_mc
 * (or the whole sprite) becomes the trunk, each starting at a random phase. setWind turns the wind
 * speed into swing limits and speeds. advance steps every phase and sets rotation to sin(phase)
 * times the limit, and applyTransform tints everything from the context's light, with a separate
 * snow tint in winter.
 */
package app.landscape.pine;

import app.config2.Log2;
import app.device2.Assertions;
import app.landscape4.LandscapeContext;
import app.landscape4.LandscapeDelta;
import app.math.MathUtils;

import java.util.ArrayList;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Stage;

public class WindSway {

    private float swaySpeedFactor = 1;
    private float amplitudeScale = 1;
    private float swayAmplitude = 0;
    private float swayFrequency = 0;
    private float swayScale = 1;
    private float lastWind = 0;


    private SwayingElement trunk;
    private LandscapeContext context;
    private ArrayList<SwayingElement> elements;
    private float[] colorTransform = ColorUtils.INSTANCE.createColorTransform();

    public WindSway(LandscapeContext context, DisplayObjectContainer sprite, float scale) {
        this.context = context;
        amplitudeScale = scale;
        elements = new ArrayList<>();

        ArrayList<DisplayObject> leaveList = new ArrayList<>();
        DisplayObjectContainer parent = sprite;
        DisplayObject block = parent.getChildByNameOrNull("block_mc");
        int count = parent.getChildren().size();
        for (int i = 0; i < count; i++) {
            DisplayObject child = parent.getChildAt(i);
            // Skips block_mc, which becomes the trunk below, and children for which
            // Assertions.g(child.name, "p_mc") is true.
            if (child == block) continue;
            if (child == null) continue;
            if (Assertions.g(child.name, "p_mc")) continue;
            leaveList.add(child);
        }

        int length = leaveList.size();
        for (int i = 0; i < length; i++) {
            DisplayObject lo = leaveList.get(i);
            SwayingElement element = new SwayingElement(lo);
            // Random starting phases keep the branches from swinging in unison.
            element.rotation = (float)(Math.random() * 2 * Math.PI);
            elements.add(element);
        }

        parent = block != null ? (DisplayObjectContainer)block : sprite;
        trunk = new SwayingElement(parent);
        trunk.rotation =  (float)(Math.random() * 2 * Math.PI);

        recalculate();
    }

    private void recalculate() {
        setWind(context.getWindSpeed());
        applyTransform();
    }

    private void applyTransform() {
        // The body transform is written into the array from Stage.Companion.getInstance().getV()
        // on every call. The snow transform is refreshed only in winter and otherwise keeps its
        // previous contents.
        float[] matrix = Stage.Companion.getInstance().getV();
        context.drawTransform(matrix, 400);
        boolean drawWithSnow = Assertions.g(context.getMomentDay().getSeasonId(), "winter");
        if (drawWithSnow) {
            context.drawTransformWithTag(colorTransform, 400, "snow");
        }
        trunk.applyColor(matrix, colorTransform);
        int count = elements.size();
        for (int i = 0; i < count; i++) {
            SwayingElement element = elements.get(i);
            element.applyColor(matrix, colorTransform);
        }
    }

    public void dispose() {
        elements = null;
    }

    public void onContextChanged(LandscapeDelta delta) {
        if (delta.all || delta.weatherChanged) {
            recalculate();
        } else if (delta.lightChanged) {
            applyTransform();
        }
    }

    public void setWind(float wind) {
        // An unchanged wind returns early. lastWind keeps its sign, and advance strips it with
        // Math.abs.
        if (lastWind == wind) return;
        lastWind = wind;
        wind = Math.abs(wind);
        double A;
        // Below a wind of 5 the trunk amplitude A is 0 degrees; from 5 up, A is interpolated over
        // 5..10 onto 0..2 degrees.
        if (wind < 5) {
            A = 0;
        } else {
            A = MathUtils.interpolate(wind, 5, 10, 0, 2);
        }
        // Converts degrees to radians: A = 2 with amplitudeScale 1 gives about 0.0349 rad.
        // swayFrequency is a fixed 5° times amplitudeScale, which advance uses as the branches'
        // swing limit.
        swayAmplitude = (float)(A * Math.PI / 180 * amplitudeScale);
        swayFrequency = (float)(5 * Math.PI / 180 * amplitudeScale);
        swaySpeedFactor = MathUtils.interpolate(wind, 5, 10, 0.5f, 0.75f) * amplitudeScale;
        swayScale = MathUtils.interpolate(wind, 5, 10, 1, 1.5f) * amplitudeScale;
    }


    public void advance() {
        float f = Math.abs(lastWind) * Log2.g;
        // Because sin stays within ±1, the trunk stays within ±swayAmplitude and the branches
        // within ±swayFrequency. For example, f = 10 with swaySpeedFactor 0.5 advances the trunk
        // phase by 5°, about 0.0873 rad.
        trunk.rotation += swaySpeedFactor * f * Math.PI / 180;
        trunk.setRotation((float)(Math.sin(trunk.rotation) * swayAmplitude));
        float dr = (float)(f * swayScale * Math.PI / 180);
        int count = elements.size();
        for (int i = 0; i < count; i++) {
            SwayingElement element = elements.get(i);
            element.rotation += dr;
            element.setRotation((float)(Math.sin(element.rotation) * swayFrequency));
        }
    }

}
