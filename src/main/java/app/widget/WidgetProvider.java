/*
 * Base AppWidgetProvider shared by the widget kinds; each subclass passes its provider id. Every
 * framework callback is deferred through HostController.loadModelWith and then handled against the
 * WidgetHost that getSceneManager returns. Updates create or start controllers, option changes and
 * custom intents go to the matching controller, and deletions tear down controllers and drop their
 * stored records. Option changes and updates are ignored until the host has started.
 */
package app.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import app.core.HostController;
import app.config2.ErrorReporter;
import app.location.LocationInfoCollection;
import app.host.LocationHostModel;

import core.AppContext;
import app.config2.Log2;

import yo.host.work.DownloadLocationInfoWorker;
import yo.lib.model.repository.Options;
import yo.widget.WidgetController;

public class WidgetProvider
extends AppWidgetProvider {
    // Analytics names, indexed by provider id
    public static String[] providerNames = new String[]{"empty", "mini", "nano", "forecast", "inspector", "clock", "clock_small"};
    /**
     * Passed to WidgetHost.widgetCreated for widget ids that have no controller yet. It also
     * selects the controller type through createController.
     */
    protected int providerId;

    protected WidgetProvider(int providerId) {
        if (Log2.enabled) {
            Log2.log("WidgetProvider(), providerId=" + providerId);
        }
        this.providerId = providerId;
    }

    private void handleOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        this.applyWidgetOptions(context, appWidgetManager, appWidgetId, newOptions);
    }

    private void handleDeleted(Context context, int[] appWidgetIds) {
        this.deleteWidgets(context, appWidgetIds);
    }

    private void handleReceive(Context context, Intent intent) {
        this.handleReceiveAfterHostReady(context, intent);
    }

    private void handleUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        this.updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Intents without extras are ignored. The remove action is rerouted to onDeleted, which goes
     * through loadModelWith again. Other intents need a registered controller and stored location
     * info before they reach onReceiveIntent.
     */
    private void handleReceiveAfterHostReady(Context context, Intent intent) {
        WidgetController wc;
        WidgetHost widgetHost = HostController.getInstance().getSceneManager();
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        // Bundle.getInt returns 0 when the key is missing, so intents without this extra look up
        // widget id 0.
        int widgetId = extras.getInt("appWidgetId");
        String action = intent.getAction();
        // The action is compared ignoring case.
        if ("yo.widget.ACTION_REMOVE_WIDGET".equalsIgnoreCase(action)) {
            this.onDeleted(context, new int[]{widgetId});
            return;
        }
        wc = widgetHost.getController(widgetId);
        Log2.log("WidgetProvider.onReceiveAfterHostReady(), widgetId=" + widgetId + ", widgetController=" + wc);
        if (wc == null) {
            return;
        }
        // When the resolved location info is missing, a download is queued and this intent is
        // dropped rather than retried.
        String resolvedId = wc.getWidgetHolder().getLocation().getResolvedId();
        if (LocationInfoCollection.findById(resolvedId) == null) {
            ErrorReporter.setKey("resolvedId", resolvedId);
            ErrorReporter.logException(new IllegalStateException("WidgetProvider, locationInfo missing, skipped, download LoctaionInfo"));
            DownloadLocationInfoWorker.enqueueDownload(resolvedId, "WidgetProvider");
            return;
        }
        wc.onReceiveIntent(intent);
    }

    public void applyWidgetOptions(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        WidgetHost widgetHost = HostController.getInstance().getSceneManager();
        if (!widgetHost.getStarted()) {
            return;
        }
        // The four bounds are read only for the log line. The controller receives the whole
        // bundle.
        int minWidth = newOptions.getInt("appWidgetMinWidth");
        int maxWidth = newOptions.getInt("appWidgetMaxWidth");
        int minHeight = newOptions.getInt("appWidgetMinHeight");
        int maxHeight = newOptions.getInt("appWidgetMaxHeight");
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        if (Log2.enabled) {
            Log2.log("onAppWidgetOptionsChanged(), minWidth=" + minWidth + ", maxWidth=" + maxWidth + ", minHeight=" + minHeight + ", maxHeight=" + maxHeight + ", density=" + displayMetrics.density);
        }
        WidgetController wc = widgetHost.getController(appWidgetId);
        if (wc != null) {
            wc.onOptionsChanged(newOptions);
        }
    }

    /**
     * For each id, the mapping is removed first, then the controller is disposed, then the stored
     * record is removed. An id without a controller is skipped, and later ids in the
     * array are still processed. Changes are dispatched once after the loop.
     */
    public void deleteWidgets(Context context, int[] appWidgetIds) {
        if (Log2.enabled) {
            Log2.log("WidgetProvider.onDeleted()");
        }
        WidgetConfig store = HostController.getInstance().getModel().getLocationsList();
        for (int id : appWidgetIds) {
            if (Log2.enabled) {
                Log2.log("widget deleted, id=" + id);
            }
            WidgetHost widgetHost = HostController.getInstance().getSceneManager();
            WidgetController controller = widgetHost.getController(id);
            if (controller == null) {
                Log2.warn("WidgetProvider.onDeleted(), widgetController not found for id=" + id + ", skipped");
                continue;
            }
            // The mapping is removed before dispose, so the host's size check and service state no
            // longer count this widget.
            widgetHost.removeWidget(id);
            controller.dispose();
            store.removeWidget(id);
            // Controllers that also listen to HostController are unregistered, so the host stops
            // calling the disposed controller.
            if (controller instanceof HostController.RefreshableWidget) {
                HostController.getInstance().removeListener((HostController.RefreshableWidget)controller);
            }
        }
        store.dispatchChanges();
        // The options are invalidated after the store has dispatched its changes.
        Options.getWrite().invalidate();
    }

    /**
     * For each id, an existing started controller gets updateIfIdle, an unstarted one gets start,
     * and a missing one is created through widgetCreated with this provider's id. Dispatching
     * afterwards lets listeners see records that widgetCreated added.
     */
    public void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetHost widgetHost = HostController.getInstance().getSceneManager();
        if (!widgetHost.getStarted()) {
            return;
        }
        if (Log2.enabled) {
            Log2.log("WidgetProvider.onUpdateAfterHostReady(), Host=" + HostController.getInstance() + ", appWidgetIds.length=" + appWidgetIds.length);
        }
        for (int widgetId : appWidgetIds) {
            WidgetController controller = widgetHost.getController(widgetId);
            if (controller == null && (controller = widgetHost.widgetCreated(AppContext.getInstance().getContext(), this.providerId, widgetId)) == null) {
                Log2.log("widgetController is null, skipped");
                return;
            }
            if (controller.isStarted()) {
                controller.updateIfIdle();
                continue;
            }
            controller.start();
            if (!Log2.enabled) continue;
            Log2.log("WidgetProvider.onUpdate(), widgetId=" + widgetId);
        }
        LocationHostModel model = HostController.getInstance().getModel();
        WidgetConfig locationsList = model.getLocationsList();
        locationsList.dispatchChanges();
    }

    @Override
    @TargetApi(value=16)
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // The options callback exists only from API 16.
        HostController.getInstance().loadModelWith(() -> this.handleOptionsChanged(context, appWidgetManager, appWidgetId, newOptions));
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        HostController.getInstance().loadModelWith(() -> this.handleDeleted(context, appWidgetIds));
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call lets AppWidgetProvider turn standard widget broadcasts into
        // onUpdate, onDeleted and the other callbacks. Every intent is also passed to
        // handleReceive once the model is loaded.
        super.onReceive(context, intent);
        HostController.getInstance().loadModelWith(() -> this.handleReceive(context, intent));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        HostController.getInstance().loadModelWith(() -> this.handleUpdate(context, appWidgetManager, appWidgetIds));
    }

}
