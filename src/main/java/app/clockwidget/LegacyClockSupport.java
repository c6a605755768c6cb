package app.clockwidget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import core.AppContext;

import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockWidgetProvider;

/**
 * Devices below API 17 have no TextClock, so the clock texts are drawn by the app and must be
 * redrawn when the minute, the time or the time zone changes. One receiver for the whole app
 * asks both clock providers to update their widgets.
 */
public final class LegacyClockSupport {
    private static BroadcastReceiver receiver;

    public LegacyClockSupport() {
        register(AppContext.getInstance().getContext());
    }

    private static synchronized void register(Context context) {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                requestUpdate(c, ClockWidgetProvider.class);
                requestUpdate(c, ClockSmallWidgetProvider.class);
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        context.getApplicationContext().registerReceiver(receiver, filter);
    }

    private static void requestUpdate(Context context, Class<?> provider) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
        if (ids == null || ids.length == 0) {
            return;
        }
        Intent intent = new Intent(context, provider);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }
}
