package app.textfit;

import android.graphics.Paint;
import android.graphics.Rect;

import app.alarms.DensityUtils;
import core.AppContext;

/**
 * Finds the largest font size (dp) at which {@link #text} fits in {@link #size} pixels of width,
 * between {@link #minSizeDp} and {@link #maxSizeDp}.
 */
public class FontSizeFitter {
    public String text;
    /**
     * Available width in pixels; 0 or less keeps the largest size.
     */
    public int size;
    public int minSizeDp = 12;
    public int maxSizeDp = 48;
    /**
     * Part of the width the text may take.
     */
    public float widthFraction = 0.6f;

    private int fontSize;

    public void compute() {
        fontSize = maxSizeDp;
        if (text == null || text.isEmpty() || size <= 0) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect bounds = new Rect();
        float limit = size * widthFraction;
        for (int dp = maxSizeDp; dp >= minSizeDp; dp--) {
            paint.setTextSize(DensityUtils.dpToPx(AppContext.getInstance().getContext(), dp));
            float width = paint.measureText(text);
            if (width <= limit) {
                fontSize = dp;
                return;
            }
        }
        fontSize = minSizeDp;
    }

    public int getFontSize() {
        return fontSize;
    }
}
