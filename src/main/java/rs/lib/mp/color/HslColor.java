package rs.lib.mp.color;

/**
 * A color as hue (0..360), saturation (0..1) and lightness (0..1), with an alpha (0..1).
 */
public class HslColor {
    public float h = 0f;
    public float s = 0f;
    public float l = 0f;
    public float alpha = 1f;

    public float getHue() {
        return h;
    }

    public void setHue(float value) {
        h = value;
    }

    public float getSaturation() {
        return s;
    }

    public void setSaturation(float value) {
        s = value;
    }

    public float getLightness() {
        return l;
    }

    public void setLightness(float value) {
        l = value;
    }

    /**
     * The lightness.
     */
    public float getLuminance() {
        return l;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float value) {
        alpha = value;
    }

    /**
     * Adds to the lightness, at most 1.
     */
    public void lighten(float amount) {
        l = Math.min(1f, l + amount);
    }

    /**
     * Back to black, fully opaque.
     */
    public void reset() {
        h = 0f;
        s = 0f;
        l = 0f;
        alpha = 1f;
    }
}
