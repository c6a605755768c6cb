package systemui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** Full-screen (immersive) system UI for the photo editor. */
public final class ImmersiveMode {
    private ImmersiveMode() {
    }

    /**
     * Hides status and navigation bars when fullscreen is on (sticky immersive), shows them otherwise.
     * lightStatusBar asks for dark status bar icons.
     */
    public static void apply(Activity activity, ViewGroup decorView, boolean fullscreen, boolean lightStatusBar) {
        if (activity == null || decorView == null) return;
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (fullscreen) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        if (lightStatusBar) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }
}
