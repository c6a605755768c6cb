package app.device2;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Utility class for display-related queries.
 */
public class DisplayUtils {

    /**
     * Returns true if the screen's smallest width is 600dp or more.
     */
    public static boolean isTablet(Context context) {
        return getSmallestWidthDp(context) >= 600;
    }

    /**
     * Returns the smaller of the screen's width and height in dp.
     */
    public static int getSmallestWidthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Despite the names, width and height here are pixels and only become dp when divided by
        // density.
        float widthDp = metrics.widthPixels;
        float scale = metrics.density;
        float heightDp = metrics.heightPixels;
        // Example: 1080x1920 px at density 3.0 gives min(640, 360) = 360 dp.
        return (int) Math.min(heightDp / scale, widthDp / scale);
    }

    /**
     * Returns the screen size in pixels, the real size from API 17 on.
     * Index 0 is width, index 1 is height.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        Point point = new Point();
        Display display = ((WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);
        // API 17+ reports the full physical size, including system bars; API 13-16 reports the
        // usable area; older versions fall back to the metrics.
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(point);
            return new int[] {point.x, point.y};
        } else if (Build.VERSION.SDK_INT >= 13) {
            display.getSize(point);
            return new int[] {point.x, point.y};
        } else {
            return new int[] {metrics.widthPixels, metrics.heightPixels};
        }
    }

}
