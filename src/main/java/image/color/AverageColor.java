package image.color;

import android.graphics.Bitmap;
import android.graphics.Color;

public class AverageColor {

    static {
        new HsvRange(15);
    }

    /**
     * Returns the average color of the first row of the given bitmap.
     *
     * @param bitmap The bitmap to analyze
     * @return The average color
     */
    public static int averageColor(Bitmap bitmap) {
        final boolean hasAlpha = bitmap.hasAlpha();
        int r = 0, g = 0, b = 0, a = 0;
        int color, width = bitmap.getWidth();
        int[] pixels = new int[width];
        // Reads only row 0 into a buffer one row wide; the stride equals the width, so the array
        // is filled exactly.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), 1);

        // Sums per channel in int; a zero-width bitmap would make the divisions below throw.
        for (int pixel : pixels) {
            r += pixel >> 16 & 0xFF;
            g += pixel >> 8 & 0xFF;
            b += pixel & 0xFF;

            if (hasAlpha) {
                // Unsigned shift keeps alpha in 0..255; a signed shift would make opaque pixels
                // negative.
                a += pixel >>> 24;
            }
        }

        if (hasAlpha) {
            color = Color.argb(a / width, r / width, g / width, b / width);
        } else {
            color = Color.rgb(r / width, g / width, b / width);
        }

        return color;
    }

    public static void applyHsvRange(HsvRange hsvRange) {

    }


}
