package app.device;

import android.content.Context;
import android.content.res.Resources;

import app.config2.AppContextHolder;

/**
 * Screen insets: the height taken by the system bars at the bottom of the screen.
 */
public final class ScreenInfo {
    private static final ScreenInfo instance = new ScreenInfo();

    private int bottomInset = -1;

    private ScreenInfo() {
    }

    public static ScreenInfo getInstance() {
        return instance;
    }

    /** Set from the window insets when the window knows them. */
    public void setBottomInset(int px) {
        bottomInset = px;
    }

    /** The bottom inset in pixels; the navigation bar height until the window reports it. */
    public int getBottomInset() {
        if (bottomInset >= 0) {
            return bottomInset;
        }
        if (!AppContextHolder.isSet()) {
            return 0;
        }
        Context context = AppContextHolder.getContext();
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
