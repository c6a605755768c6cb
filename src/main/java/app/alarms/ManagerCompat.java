package app.alarms;

import android.appwidget.AppWidgetManager;
import android.content.Context;

public final class ManagerCompat {
    private ManagerCompat() {
    }

    /** The widget manager; null on devices without home-screen widgets. */
    public static AppWidgetManager getAppWidgetManager(Context context) {
        try {
            return AppWidgetManager.getInstance(context);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
