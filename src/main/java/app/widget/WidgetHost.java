/*
 * Keeps one WidgetController per placed home-screen widget, keyed by widget id, and routes
 * lifecycle work to those controllers. start() rebuilds controllers from the stored WidgetConfig
 * records and drops records whose widget id the AppWidgetManager no longer knows. widgetCreated
 * and onConfigFinish add controllers through registerWidget, and removeWidget drops them. Each add
 * or remove re-checks the pre-API-21 update service and makes sure the refresh broadcast receiver
 * exists; that receiver forwards refresh intents to the controller named in the intent. A separate
 * map of per-location moments is kept and announced through onMomentChange.
 */
package app.widget;
import app.widget.WidgetInfo;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.time.Moment;

import host.WidgetMomentChangeEvent;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.SparseArray;

import app.clockwidget.ClockWidgetController;
import app.core.HostController;
import app.config2.Analytics;
import app.config2.ErrorReporter;
import app.alarms.DensityUtils;
import app.alarms.DeviceUtils;
import app.device2.Assertions;
import app.host.LocationHostModel;
import app.location.LocationIds2;
import app.location.LocationInfoCollection;
import app.location.LocationManager2;
import app.widget.forecast.ForecastWidgetController;
import app.widget.inspector.InspectorWidgetController;
import app.widget2.MiniWidgetController;
import app.widget2.NanoWidgetController;

import core.AppContext;
import app.config2.Log2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yo.app.R;
import yo.host.work.DownloadLocationInfoWorker;
import yo.lib.model.repository.Options;
import yo.widget.WidgetController;
import yo.widget.WidgetUpdateService;

public class WidgetHost {
    /**
     * Maps widget id to controller. Only registerWidget fills it and only removeWidget empties it.
     * SparseArray keeps keys in ascending order, so every index-based loop below visits widgets by
     * increasing id.
     */
    private SparseArray<WidgetController> widgetControllers = new SparseArray();
    /**
     * Dispatched with the new widget id each time registerWidget adds a controller. Removal does
     * not dispatch it.
     */
    public Signal<Integer> widgetsChanged = new Signal<>();
    /**
     * Dispatched with a WidgetMomentChangeEvent when the moment shown for a location changes.
     */
    public Signal<Event> onMomentChange = new Signal<>();
    /**
     * Keyed by location id. A later setMoment for the same id replaces the earlier one, and
     * getMoment returns null for an id that was never set.
     */
    private final Map<String, Moment> moments = new HashMap<>();
    private Context context;
    /**
     * Set only after restoreWidgets returns, so an exception thrown there leaves it false.
     * WidgetProvider reads it to ignore option changes and updates until then.
     */
    private boolean started;
    /**
     * Created lazily by the first registerRefreshReceiver call and kept afterwards.
     */
    private RefreshReceiver refreshReceiver;

    public WidgetHost(Context context) {
        this.context = context;
    }

    /**
     * Sets the moment shown for the location (the live wallpaper registers its own for "#home")
     * and tells the listeners.
     */
    public void setMoment(String locationId, Moment moment) {
        moments.put(locationId, moment);
        onMomentChange.dispatch(new WidgetMomentChangeEvent(locationId, moment));
    }

    public Moment getMoment(String locationId) {
        return moments.get(locationId);
    }

    /**
     * Needs the host model to be loaded and must run on the controller thread; restoreWidgets
     * asserts both.
     */
    public void start() {
        restoreWidgets();
        this.started = true;
    }

    /**
     * Calls reloadLocation on every controller that is not disposed, visiting them in ascending
     * widget-id order.
     */
    public void refreshWidgets() {
        int size = widgetControllers.size();
        for (int i = 0; i < size; i++) {
            int id = widgetControllers.keyAt(i);
            WidgetController wc = widgetControllers.get(id);
            if (wc.isDisposed()) continue;
            wc.reloadLocation();
        }
    }

    /**
     * Starts each registered controller that reports it is not yet started. Controllers that are
     * already running are left untouched.
     */
    public void resumeWidgets() {
        int size = widgetControllers.size();
        for (int i = 0; i < size; i++) {
            int id = widgetControllers.keyAt(i);
            WidgetController wc = widgetControllers.get(id);
            if (!wc.isStarted()) {
                wc.start();
            }
        }
    }

    /**
     * Redraws every live widget that is not refreshing (the pre-21 update service calls this).
     */
    public void update() {
        for (WidgetController wc : getControllers()) {
            if (wc.isDisposed()) continue;
            wc.updateIfIdle();
        }
    }

    /**
     * Returns null when no controller is registered for that id.
     */
    public WidgetController getController(int widgetId) {
        return widgetControllers.get(widgetId);
    }

    /**
     * Only drops the mapping. Disposing the controller and removing its stored record are left to
     * the caller, as WidgetProvider.deleteWidgets does. The service check then sees the reduced
     * count, so below API 21 removing the last widget stops the service.
     */
    public void removeWidget(int widgetId) {
        widgetControllers.remove(widgetId);
        validateUpdateService();
        registerRefreshReceiver();
    }

    public void validateUpdateService() {
        // From API 21 on, the update service is not used at all.
        if (Build.VERSION.SDK_INT >= 21) {
            return;
        }
        boolean isServiceRunning = DeviceUtils.isServiceRunning(this.context, WidgetUpdateService.class);
        boolean hasWrappers = this.widgetControllers.size() != 0;
        Log2.log("WidgetHost.validateWidgetUpdateService(), size=" + this.widgetControllers.size() + ", isServiceRunning=" + isServiceRunning);
        // Returns when the service state already matches the need. Example: 0 widgets with the
        // service running leads to stopService; 1 widget with no service leads to startService.
        if (isServiceRunning == hasWrappers) {
            return;
        }
        Intent intent = new Intent(this.context, WidgetUpdateService.class);
        if (!hasWrappers) {
            this.context.stopService(intent);
        } else {
            this.context.startService(intent);
        }
    }

    /**
     * Stops the update service (below API 21 only, as in validateUpdateService); the next
     * validateUpdateService starts it again while widgets exist.
     */
    public void stopWidgetUpdates() {
        if (Build.VERSION.SDK_INT >= 21) {
            return;
        }
        this.context.stopService(new Intent(this.context, WidgetUpdateService.class));
    }

    /**
     * Returns null in three cases: providerId is -1, a controller already exists for this id, or
     * the location info is missing. In the last case a download is queued so a later call can
     * succeed. On success the controller is registered but not started, so the caller must call
     * start().
     */
    public WidgetController widgetCreated(Context context, int providerId, int widgetId) {
        if (Log2.enabled) {
            Log2.log("widgetCreated(), widgetId=" + widgetId);
        }
        if (providerId == -1) {
            Log2.warn("WidgetHost.widgetCreated(), providerId is -1, skipped");
            return null;
        }
        WidgetController widgetController = this.widgetControllers.get(widgetId);
        if (widgetController != null) {
            Log2.warn("WidgetHost.widgetCreated(), widgetController already exists, widgetId=" + widgetId + ", skipped");
            return null;
        }
        LocationHostModel model = HostController.getInstance().getModel();
        WidgetConfig store = model.getLocationsList();
        WidgetInfo record = store.getWidgetById(widgetId);
        if (record == null) {
            // A widget with no stored record gets one bound to the "#home" location id and saved
            // right away. Later calls for the same id therefore reuse that record.
            record = new WidgetInfo(widgetId, providerId, "#home");
            store.addWidget(record);
        }
        // The record's id is resolved through the user profile before the lookup, so an id such as
        // "#home" is checked against the location it currently stands for.
        String resolvedId = model.getUserProfile().resolveId(record.locationId);
        if (LocationInfoCollection.findById(resolvedId) == null) {
            ErrorReporter.setKey("resolvedId", resolvedId);
            ErrorReporter.logException(new IllegalStateException("WidgetHost.widgetCreated(), locationInfo missing, skipped, download LoctaionInfo"));
            DownloadLocationInfoWorker.enqueueDownload(resolvedId, "WidgetHost");
            return null;
        }
        widgetController = createController(context, providerId, record);
        this.registerWidget(widgetId, widgetController);
        return widgetController;
    }

    /**
     * Builds a controller without registering it. Provider ids 1 to 4 each get their own
     * controller type, and 5 and 6 share the clock controller. Any other id, including 0 and -1,
     * throws.
     */
    public WidgetController createController(Context context, int providerId, WidgetInfo widgetRecord) {
        switch (providerId) {
            case 1: {
                return new MiniWidgetController(context, widgetRecord);
            }
            case 2: {
                return new NanoWidgetController(context, widgetRecord);
            }
            case 3: {
                return new ForecastWidgetController(context, widgetRecord);
            }
            case 4: {
                return new InspectorWidgetController(context, widgetRecord);
            }
            case 5: 
            case 6: {
                return new ClockWidgetController(context, widgetRecord);
            }
        }
        throw new RuntimeException("Unexpected widget provider id: " + providerId);
    }

    /**
     * Idempotent: after the first call the field is non-null, so later calls skip the
     * registration.
     */
    private void registerRefreshReceiver() {
        if (this.refreshReceiver == null) {
            this.refreshReceiver = new RefreshReceiver();
            IntentFilter intentFilter = new IntentFilter("yo.widget.ACTION_REFRESH");
            this.context.registerReceiver(this.refreshReceiver, intentFilter);
            if (Log2.enabled) {
                Log2.logTagged("WidgetHost", "registerReceiver: receiver registered");
            }
        }
    }

    /**
     * Reads the target id from "extra_widget_id". The default of -1 means the extra is absent, and
     * such intents are ignored.
     */
    private void handleIntent(Intent intent) {
        WidgetController wc;
        int widgetId = intent.getIntExtra("extra_widget_id", -1);
        if (widgetId == -1) {
            return;
        }
        wc = this.widgetControllers.get(widgetId);
        Assertions.assertNotNull(wc, String.format("WidgetController NOT found for widgetId=%d", widgetId));
        // With no matching controller, the total widget count and the intent are logged and the
        // refresh is dropped.
        if (wc == null) {
            String extra = String.format("widgets total=%d,widgetId=%d,onIntent=%s", this.widgetControllers.size(), widgetId, intent);
            Log2.error("WidgetController NOT found", extra);
            return;
        }
        wc.onRefreshWeather();
    }

    /**
     * The put happens first so that validateUpdateService counts the new widget. Example:
     * registering the first widget makes the size 1, so below API 21 the service is started.
     * Listeners hear the id only after the service and receiver are in place.
     */
    private void registerWidget(int widgetId, WidgetController wc) {
        this.widgetControllers.put(widgetId, wc);
        validateUpdateService();
        registerRefreshReceiver();
        this.widgetsChanged.dispatch(widgetId);
    }

    /**
     * Returns dp sizes with min equal to max. Types 1, 4, 5 and 6 take their width from a
     * dimension resource and use a fixed height. Types 2 and 3 are constant; for example, type 3
     * gives 304 by 153. Any other type throws. The resources are read through the host's own
     * context, not the parameter.
     */
    public WidgetOptions getWidgetSize(Context context, int widgetType) {
        int dpWidth;
        switch (widgetType) {
            case 1: {
                dpWidth = DensityUtils.dimenToDp(this.context, R.dimen.mini_widget_min_width);
                return new WidgetOptions(dpWidth, 68, dpWidth, 68);
            }
            case 2: {
                return new WidgetOptions(58, 68, 58, 68);
            }
            case 3: {
                return new WidgetOptions(304, 153, 304, 153);
            }
            case 4: {
                dpWidth = DensityUtils.dimenToDp(this.context, R.dimen.inspector_widget_min_width);
                return new WidgetOptions(dpWidth, 145, dpWidth, 145);
            }
            case 5: {
                dpWidth = DensityUtils.dimenToDp(this.context, R.dimen.clock_widget_min_width);
                return new WidgetOptions(dpWidth, 145, dpWidth, 145);
            }
            case 6: {
                dpWidth = DensityUtils.dimenToDp(this.context, R.dimen.small_clock_widget_min_width);
                return new WidgetOptions(dpWidth, 58, dpWidth, 58);
            }
        }
        throw new RuntimeException("Unexpected widget provider id: " + widgetType);
    }

    private void restoreWidgets() {
        // Throws when called off the controller thread.
        AppContext.getInstance().getThreadController().assertThread();
        LocationHostModel model = HostController.getInstance().getModel();
        if (!HostController.getInstance().isLoaded()) throw new IllegalStateException("LocationHostModel is not loaded yet");
        WidgetConfig store = model.getLocationsList();
        LocationManager2 userProfile = HostController.getInstance().getModel().getUserProfile();
        List<WidgetInfo> widgets = store.getWidgets();
        if (Log2.enabled) {
            Log2.log("Restoring widets, size=" + widgets.size());
        }
        // One map is reused for every event, and each logEvent call sees only the "value" written
        // just before it.
        Map<String, String> data = new HashMap<>();
        boolean have = widgets.size() != 0;
        data.put("value", Boolean.toString(have));
        Analytics.logEvent("widgets_have", data);
        if (have) {
            String iconset = store.getIconSet();
            data.put("value", iconset);
            Analytics.logEvent("widgets_icon_set", data);
        }
        // Purges are deferred until after the loop, so the fixed count n and the indices stay
        // consistent even if getWidgets returns the store's own list.
        List<Integer> purgeList = new ArrayList<>();
        int n = widgets.size();
        for (int i = 0; i < n; i++) {
            WidgetInfo widgetRecord = widgets.get(i);
            String resolvedId = userProfile.resolveId(widgetRecord.locationId);
            // A record whose location info is missing is kept and not purged. Its download is
            // queued, and it gets no controller on this pass.
            if (LocationInfoCollection.findById(resolvedId) == null) {
                ErrorReporter.setKey("locationId", widgetRecord.locationId);
                ErrorReporter.setKey("resolvedId", resolvedId);
                ErrorReporter.logException(new IllegalStateException("location info missing, skipped, loading info..."));
                DownloadLocationInfoWorker.enqueueDownload(resolvedId, "WidgetHost");
                continue;
            }
            // Records with provider id -1 are skipped and kept.
            if (widgetRecord.providerId == -1) continue;
            // Guards the name lookup. Example: provider 6 maps to "clock_small", while an id of 7
            // or more logs "?".
            String providerName = widgetRecord.providerId < WidgetProvider.providerNames.length
                    ? WidgetProvider.providerNames[widgetRecord.providerId]
                    : "?";
            data.put("value", providerName);
            Analytics.logEvent("widgets_provider", data);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.context);
            // A null result means the system no longer has this widget id bound, so its record is
            // queued for purging.
            AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(widgetRecord.widgetId);
            boolean bound = appWidgetInfo != null;
            if (Log2.enabled) {
                Log2.log("restore widget, id=" + widgetRecord.widgetId + ", bound=" + bound + ", providerId=" + widgetRecord.providerId);
            }
            if (!bound) {
                purgeList.add(widgetRecord.widgetId);
                continue;
            }
            // An existing controller is left alone, so repeated restores do not create duplicates.
            WidgetController controller = getController(widgetRecord.widgetId);
            if (controller != null) continue;
            WidgetController wc = this.widgetCreated(AppContext.getInstance().getContext(), widgetRecord.providerId, widgetRecord.widgetId);
            // When widgetCreated returns null, the record stays stored and is retried on a later
            // restore or update.
            if (wc == null) continue;
            wc.start();
        }
        n = purgeList.size();
        for (int i = 0; i < n; i++) {
            int widgetId = purgeList.get(i);
            store.removeWidget(widgetId);
            Log2.log("widget purged, id=" + widgetId);
        }
        // Listeners are notified only if at least one record was purged.
        if (purgeList.isEmpty()) return;
        model.getLocationsList().dispatchChanges();
    }

    /**
     * Returns the first controller, in id order, whose selected location id is literally "#home".
     * The selected id is compared, not the resolved id.
     */
    public WidgetController findHomeWidget() {
        int length = widgetControllers.size();
        for (int i = 0; i < length; i++) {
            int key = widgetControllers.keyAt(i);
            WidgetController wc = widgetControllers.get(key);
            if ("#home".equals(wc.getWidgetHolder().getLocation().getSelectedId())) {
                return wc;
            }
        }
        return null;
    }

    /**
     * The controller with the lowest widget id, or null when no widget is placed.
     */
    public WidgetController findFirstWidget() {
        return widgetControllers.size() == 0 ? null : widgetControllers.valueAt(0);
    }

    /**
     * Returns a fresh list of the non-null controllers in id order. update() iterates this copy
     * rather than the SparseArray itself.
     */
    public List<WidgetController> getControllers() {
        List<WidgetController> out = new ArrayList<>();
        for (int i = 0; i < widgetControllers.size(); i++) {
            int id = widgetControllers.keyAt(i);
            WidgetController wc = widgetControllers.get(id);
            if (wc == null) continue;
            out.add(wc);
        }
        return out;
    }

    public void onConfigFinish(int providerId, int widgetId, String locationId, boolean showButtons) {
        if (Log2.enabled) {
            Log2.log("onWidgetConfigFinish(), widgetId=" + widgetId + ", providerId=" + providerId);
        }
        if ("".equals(LocationIds2.requireIdPart(locationId))) {
            throw new IllegalArgumentException("locationId is an empty string");
        }
        LocationHostModel hostModel = HostController.getInstance().getModel();
        WidgetConfig store = hostModel.getLocationsList();
        // When this widget has no stored record yet, one is created with the chosen location and
        // added to the store.
        WidgetInfo widgetRecord = store.getWidgetById(widgetId);
        if (widgetRecord == null) {
            widgetRecord = new WidgetInfo(widgetId, providerId, locationId);
            store.addWidget(widgetRecord);
        }
        // The fields are written even on a record just created, so new and existing records end up
        // in the same state.
        widgetRecord.locationId = locationId;
        widgetRecord.setShowControls(showButtons);
        // The options and the widget config are marked for saving, and listeners are told, before
        // any controller reloads.
        Options.getWrite().invalidate();
        store.markDirty();
        store.dispatchChanges();
        // Every other live controller reloads first, then this widget's own controller.
        int length = widgetControllers.size();
        for (int i = 0; i < length; i++) {
            int key = widgetControllers.keyAt(i);
            if (key == widgetId) continue;
            WidgetController widgetController = widgetControllers.get(key);
            if (widgetController.isDisposed()) continue;
            widgetController.reloadLocation();
        }
        // An existing controller just reloads, and no new one is registered.
        WidgetController wc = widgetControllers.get(widgetId);
        if (wc != null) {
            wc.reloadLocation();
            return;
        }
        String resolvedId = hostModel.getUserProfile().resolveId(locationId);
        // Here a missing location info is only reported: no download is queued and no controller
        // is made. The updated record stays stored.
        if (LocationInfoCollection.findById(resolvedId) == null) {
            ErrorReporter.setKey("locationId", locationId);
            ErrorReporter.setKey("resolvedId", resolvedId);
            ErrorReporter.logException(new IllegalStateException("locationInfo missing"));
            return;
        }
        // Unlike widgetCreated, this path starts the controller itself, after registerWidget has
        // counted it.
        wc = createController(AppContext.getInstance().getContext(), providerId, widgetRecord);
        registerWidget(widgetId, wc);
        wc.start();
    }

    public boolean getStarted() {
        return this.started;
    }

    /**
     * Registered at runtime on the host's context for the refresh action, and passes every
     * received intent to handleIntent.
     */
    private class RefreshReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Log2.enabled) {
                Log2.logFormat("WidgetHost", "onReceive: intent=%s", intent);
            }
            WidgetHost.this.handleIntent(intent);
        }
    }

}
