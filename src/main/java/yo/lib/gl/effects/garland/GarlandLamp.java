package yo.lib.gl.effects.garland;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

/**
 * One lamp of a garland. Its image is a container with the bulb (child "bulb", else the first
 * child) and optionally the glow around it (child "glow", else the second child). The lamp
 * blinks with the garland period from its own random start: dark during the first offPhase part
 * of the period, then it lights up and fades again.
 */
class GarlandLamp {
    private final Garland myGarland;
    private final DisplayObject myOb;
    private final DisplayObject myBulb;
    private final DisplayObject myGlow;
    private final int myColor;
    private final long myTimeOffset;
    private final float[] myColorTransform = ColorUtils.createTransform();

    GarlandLamp(Garland garland, DisplayObject ob, int color) {
        myGarland = garland;
        myOb = ob;
        myColor = color;
        myTimeOffset = (long) Math.floor(Math.random() * garland.period);
        DisplayObject bulb = ob;
        DisplayObject glow = null;
        if (ob instanceof DisplayObjectContainer) {
            DisplayObjectContainer container = (DisplayObjectContainer) ob;
            int n = container.getChildren().size();
            bulb = container.getChildByNameOrNull("bulb");
            if (bulb == null && n > 0) bulb = container.getChildAt(0);
            if (bulb == null) bulb = ob;
            glow = container.getChildByNameOrNull("glow");
            if (glow == null && n > 1) glow = container.getChildAt(1);
        }
        myBulb = bulb;
        myGlow = glow;
        ColorUtils.tint(myColorTransform, color, 1f);
        myBulb.setColorTransform(myColorTransform);
        if (myGlow != null) myGlow.setColorTransform(myColorTransform);
    }

    void setScale(float scale) {
        myOb.setScale(scale);
    }

    int getColor() {
        return myColor;
    }

    /**
     * Brightness 0..1 at the garland time. Time 0 (the static styles pin it there) gives a lamp
     * that is on.
     */
    float computeBrightness() {
        Garland g = myGarland;
        if (g.time == 0) return 1f;
        float period = g.period <= 0 ? 1f : g.period;
        float phase = ((g.time + myTimeOffset) % (long) period) / period;
        if (phase < g.offPhase) return 0f;
        float onPart = 1f - g.offPhase;
        if (onPart <= 0) return 1f;
        float k = (phase - g.offPhase) / onPart;
        return (float) Math.sin(Math.PI * k);
    }

    void tick() {
        float brightness = computeBrightness();
        myBulb.setAlpha(myGarland.maxBulbAlpha * (0.25f + 0.75f * brightness) * myGarland.frameFraction);
        if (myGlow != null) {
            myGlow.setAlpha(myGarland.glowAlpha * brightness);
        }
    }
}
