package base;

import android.os.Build;
import android.view.View;

/**
 * How a screen can be made full screen on this device.
 */
public class ScreenHelper {
    private static final ScreenHelper instance = new ScreenHelper();

    public static ScreenHelper getInstance() {
        return instance;
    }

    /**
     * The system UI flags of the full screen mode (status and navigation bars hidden, shown again
     * by a swipe); -1 when the device has no such mode (before Android 4.4).
     */
    public int getFullScreenMode() {
        if (Build.VERSION.SDK_INT < 19) {
            return -1;
        }
        return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
    }
}
