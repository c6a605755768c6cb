package ui;

import android.view.View;

/**
 * View visibility helpers for Java screens.
 */
public final class ViewHelper {
    private ViewHelper() {
    }

    /** Hides the view and frees its space. */
    public static void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public static void show(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }
}
