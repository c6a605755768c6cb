package app.alarms;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/**
 * Converts between dp and pixels, and places things along a line that may run right-to-left.
 */
public final class DensityUtils {

    private DensityUtils() {
    }

    private static float density(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /** dp to pixels, rounded. */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * density(context));
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * density(context));
    }

    public static float dpToPxFloat(Context context, float dp) {
        return dp * density(context);
    }

    public static int dipToPixels(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int toPixels(Context context, int dp) {
        return dpToPx(context, dp);
    }

    /** Pixels to dp, rounded. */
    public static int pxToDp(Context context, int px) {
        return Math.round(px / density(context));
    }

    public static int pxToDp(Context context, float px) {
        return Math.round(px / density(context));
    }

    /** A dimension resource in dp. */
    public static int dimenToDp(Context context, int dimenId) {
        return Math.round(context.getResources().getDimension(dimenId) / density(context));
    }

    public static boolean isRtl(View view) {
        return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /** start moved by shift (the shift is not mirrored). */
    public static int shiftX(boolean rtl, int start, int shift) {
        return start + shift;
    }

    /** The point at distance from start along the line (leftwards when rtl), moved by shift. */
    public static int shiftX(boolean rtl, int start, int distance, int shift) {
        return (rtl ? start - distance : start + distance) + shift;
    }

    public static int relativeOffset(boolean rtl, int start, int shift) {
        return shiftX(rtl, start, shift);
    }

    public static int relativeOffset(boolean rtl, int start, int distance, int shift) {
        return shiftX(rtl, start, distance, shift);
    }

    /** The far end of a span of the given width that starts at start. */
    public static float spanEnd(boolean rtl, float start, int width) {
        return rtl ? start - width : start + width;
    }

    /** An offset in the direction of the line: negative when rtl. */
    public static int mirrorOffset(boolean rtl, int offset) {
        return rtl ? -offset : offset;
    }

    public static int mirrorOffset(boolean rtl, int width, int padding) {
        return mirrorOffset(rtl, width + padding);
    }
}
