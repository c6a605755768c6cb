package app.alarms;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Drawables tinted with one colour.
 */
public final class DrawableUtils {
    private DrawableUtils() {
    }

    /**
     * The drawable tinted with colorOrRes: a colour resource id, or an ARGB colour value (one with
     * an alpha byte, like 0xffe6e6e6).
     */
    public static Drawable getTintedDrawable(Context context, int drawableId, int colorOrRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (drawable == null) {
            return null;
        }
        int color = isColorResource(colorOrRes) ? ContextCompat.getColor(context, colorOrRes) : colorOrRes;
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    /** The drawable tinted with a colour resource. */
    public static Drawable createTinted(Context context, int drawableId, int colorRes) {
        return getTintedDrawable(context, drawableId, colorRes);
    }

    /** Resource ids of the app and of the system are 0x7f....... and 0x01....... */
    private static boolean isColorResource(int value) {
        int packageId = value >>> 24;
        return packageId == 0x7f || packageId == 0x01;
    }
}
