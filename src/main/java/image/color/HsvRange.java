/*
 * Derives a hue/saturation/value window around one color. update converts the color with
 * Color.colorToHSV, and computeRange stores lower and upper bounds that callers read through
 * getMinHsv and getMaxHsv. The lower the saturation, the wider the hue window and the narrower the
 * saturation window. Both arrays are replaced on each update and are null until the first one.
 */
package image.color;

import android.graphics.Color;

import app.config2.Log2;

import java.util.Arrays;

public class HsvRange {
    private float[] minHsv;
    private float[] maxHsv;
    private final float scale;

    public HsvRange(int scale) {
        // Stores the percentage as a fraction, so 15 becomes 0.15.
        this.scale = scale / 100F;
    }

    // Builds a min/max HSV window around the given color
    private void computeRange(int intColor) {
        float h, s, v, mys, myv, hMinus, hPlus, sPlus, sMinus, vMinus, vPlus, sMinOverride;

        float[] hsv = new float[3];
        Color.colorToHSV(intColor, hsv);
        h = hsv[0];
        s = hsv[1];
        v = hsv[2];

        Log2.debug("pixel h=" + h + ", s=" + s + ", v=" + v);

        // Default window: hue ±20 degrees, saturation ±0.2, value ±0.15.
        hMinus = 20f;
        hPlus = 20f;
        sPlus = 0.2f;
        sMinus = 0.2f;
        vMinus = 0.15f;
        vPlus = 0.15f;
        sMinOverride = Float.NaN;

        /* The less saturated the color, the wider the hue window */

        if (s < 0.2) {
            hPlus = 40f;
            hMinus = 40f;
            sMinus = 0.05f;
            sPlus = 0.05f;

        }
        // Both branches run for s below 0.06, so the near-grey settings win. The hue bounds become
        // 0 and 360 after clamping, and the minimum saturation is pinned to 0; s=0.03 gives
        // saturation 0 to 0.09.
        if (s < 0.06) {
            sPlus = 0.06f;
            sMinOverride = 0.0f;
            hPlus = 360f;
            hMinus = 360f;

        }
        if (!Float.isNaN(sMinOverride)) {
            mys = sMinOverride;
        } else {
            mys = s - sMinus;
        }
        if (!Float.isNaN(Float.NaN)) {
            myv = Float.NaN;
        } else {
            myv = s + sPlus;

        }

        minHsv = new float[3];
        // Clamping does not wrap around the hue circle: h=10 gives a minimum hue of 0, not 350.
        minHsv[0] = Math.max(0, h - hMinus);
        minHsv[1] = Math.max(0, mys);
        minHsv[2] = Math.max(0, v - vMinus);

        maxHsv = new float[3];
        maxHsv[0] = Math.min(360, h + hPlus);
        maxHsv[1] = Math.min(1.0f, myv);
        maxHsv[2] = Math.min(1.0f, v + vPlus);
        Log2.debug("myMinHsv=" + Arrays.toString(minHsv));
        Log2.debug("myMaxHsv=" + Arrays.toString(maxHsv));
    }

    /**
     * Returns the stored array itself; the next update replaces it with a new one.
     */
    public float[] getMaxHsv() {
        return maxHsv;
    }

    public float[] getMinHsv() {
        return minHsv;
    }

    public void update(int intColor) {
        computeRange(intColor);
    }
}
