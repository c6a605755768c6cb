/*
 * The public fields h, s and v and their get/set pairs read and write the same values; the setters
 * store any float unchanged, without clamping to the stated ranges.
 */
package rs.lib.mp.color;

/**
 * A color as hue (0..360), saturation (0..1) and value (0..1).
 */
public class HsvColor {
    public float h = 0f;
    public float s = 0f;
    public float v = 0f;

    public float getH() {
        return h;
    }

    public void setH(float value) {
        h = value;
    }

    public float getS() {
        return s;
    }

    public void setS(float value) {
        s = value;
    }

    public float getV() {
        return v;
    }

    public void setV(float value) {
        v = value;
    }
}
