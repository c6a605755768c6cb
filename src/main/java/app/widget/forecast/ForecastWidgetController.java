/*
 * Drives a home-screen forecast widget. It sizes a ForecastViewController from the widget's
 * options and the display, gives it factories that build click PendingIntents, and sends the views
 * it builds to AppWidgetManager. onStart registers listeners on the location controller, moment
 * model, time tracker and remote config, and onDispose removes them. Model and cache events then
 * trigger updateIfIdle or a direct rebuild. Size is recomputed on option changes, explicit options
 * and orientation changes, and views are rebuilt only when the computed pixel size changes. The
 * class also acts as the ViewsDecorator that adds the header, refresh and configuration buttons.
 */
package app.widget.forecast;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RemoteViews;

import core.AppContext;
import app.config2.Log2;
import app.scene.control.TimeState;
import app.datetime.TimeUtils;
import app.device2.DisplayUtils;
import app.forecast.CellStyle;
import app.forecast.ForecastViewController;
import app.core.HostController;
import app.core.MomentChangeEvent;
import app.location.LocationController;
import app.location.LocationInfo;
import app.location.PendingUpdates;
import app.moment.DeltaFlags;
import app.moment.MomentModel;
import app.backstack.MainIntents;
import app.remoteconfig.RemoteConfigController;
import app.alarms.DensityUtils;
import app.alarms.DeviceUtils;
import app.timeline.ForecastWeather;
import app.timeline.WeatherLoadManager;
import app.timeline.WeatherUpdater;
import app.widget.WidgetOptions;
import app.widget.WidgetInfo;
import app.widget.WidgetConfig;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;

import yo.app.R;
import yo.widget.WidgetController;
import yo.widget.forecast.ForecastWidgetConfigurationActivity;
import yo.widget.forecast.ForecastWidgetProvider;

public class ForecastWidgetController extends WidgetController implements ViewsDecorator {
    private EventListener<Object> settingsListener;
    private EventListener<Event> locationListener;
    private HostController.OrientationListener orientationListener;
    private EventListener<Event> updateListener;
    private EventListener<Event> forecastListener;
    /**
     * Options built from the host's option bundle, or the fixed fallback on old API levels;
     * refreshWidgetSize prefers getWidgetOptions over these when both are set.
     */
    private WidgetOptions widgetOptions2;
    private ForecastViewController viewsBuilder;

    public ForecastWidgetController(Context context, WidgetInfo widgetRecord) {
        super(context, widgetRecord, "ForecastWidgetController");
        // Each listener is created once, so the same instance can be removed again in onDispose.
        this.settingsListener = (Object event) -> ForecastWidgetController.this.onSettingsChanged((Event) event);
        this.locationListener = (Event event) -> ForecastWidgetController.this.onLocationLoaded(event);
        this.orientationListener = (boolean value) -> ForecastWidgetController.this.onOrientationChanged(value);
        this.updateListener = (Event event) -> ForecastWidgetController.this.onModelChanged(event);
        this.forecastListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event e) {
                MomentChangeEvent ce = (MomentChangeEvent)e;
                // Events whose tag does not match the current location id, ignoring case, are
                // dropped before reaching the view controller.
                if (!ce.tag.equalsIgnoreCase(ForecastWidgetController.this.widgetHolder.getLocationController().getCurrentLocationId())) {
                    return;
                }
                ForecastWidgetController.this.viewsBuilder.onTimeChanged(ce);
            }
        };
        TimeIntentFactory viewProvider = (int id, boolean isAddressMenu, LocationInfo locationInfo, long time) -> ForecastWidgetController.this.createTimePendingIntent(id, isAddressMenu, locationInfo, time);
        ItemIntentFactory  dataPendingIntentProvider = (int id, boolean isAddressMenu, LocationInfo locationInfo, long time) -> ForecastWidgetController.this.createItemPendingIntent(id, isAddressMenu, locationInfo, time);
        boolean isPortrait = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int width;
        int height;
        // API 15 and below have no per-widget options bundle, so a fixed size is used: 320x110 dp,
        // or 640x110 dp on tablets, converted to pixels.
        if (Build.VERSION.SDK_INT <= 15 && this.getWidgetOptions() == null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager)AppContext.getInstance().getApplication().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            int w = DisplayUtils.isTablet(this.context)?640:320;
            int  h = 110;
            this.widgetOptions2 = new WidgetOptions(w, h, w, h);
            width = DensityUtils.dpToPx(this.context, w);
            height = DensityUtils.dpToPx(this.context, h);
        } else {
            WidgetOptions widgetOptions;
            // Without explicit options, the host's bundle is loaded and corrected by
            // checkWidgetSize; explicit options are used as given.
            if (this.getWidgetOptions() == null) {
                Bundle options = this.loadWidgetOptions();
                this.widgetOptions2 = new WidgetOptions(options);
                widgetOptions = this.checkWidgetSize(this.widgetOptions2);
            } else {
                widgetOptions = this.getWidgetOptions();
            }

            // Portrait pairs minWidth with maxHeight, and landscape pairs maxWidth with minHeight;
            // both values go from dp to pixels.
            width = DensityUtils.dpToPx(this.context, isPortrait?widgetOptions.minWidth:widgetOptions.maxWidth);
            height = DensityUtils.dpToPx(this.context, isPortrait?widgetOptions.maxHeight:widgetOptions.minHeight);
            Log2.logInfo("init: ForecastWidgetController() isPortrait=" + isPortrait);
        }

        WidgetConfig store = this.getWeatherSettings();
        MomentModel momentModel = this.widgetHolder.getMomentModel();
        // The view controller reads the shared moment model, while the widget's own record
        // supplies the cell style and whether the additional controls section is shown.
        this.viewsBuilder = new ForecastViewController(momentModel);
        this.viewsBuilder.setWeatherState(CellStyle.fromForecast(store, widgetRecord));
        this.viewsBuilder.setSize(width, height, isPortrait);
        this.viewsBuilder.setViewProvider(viewProvider);
        this.viewsBuilder.setDataListener(dataPendingIntentProvider);
        this.viewsBuilder.setItemProvider(this);
        // Day-row cache changes rebuild the views at once, without the idle check used for model
        // changes.
        this.viewsBuilder.dayRowCache.addListener((Event event) -> ForecastWidgetController.this.onUpdateRequested(event));
        WidgetInfo record = store.getWidgetById(this.getWidgetId());
        if (record != null) {
            this.viewsBuilder.setAdditionalSection(record.getShowControls());
        }

        this.showForecast = true;
    }

    private void onOrientationChanged(boolean value) {
        this.logDebug("ForecastWidgetController", "onOrientationChanged: isPortrait=%b", value);
        // Size is only recomputed above API 15, where options exist; the refresh afterwards does
        // nothing while a refresh is running.
        if (Build.VERSION.SDK_INT > 15) {
            this.refreshWidgetSize();
            this.refresh();
        }
    }

    private void onModelChanged(Event e) {
        if (this.refreshing) {
            return;
        }

        DeltaFlags x = (DeltaFlags)((ValueEvent)e).getValue();
        // Only changes to everything, the weather, the day or a set time range matter; any other
        // flag leaves the widget as it is.
        if (x.all || x.weather || x.day || x.timeRange != null) {
            this.updateIfIdle();
        }
    }

    /**
     * Extras for time-bar intents: the widget id, the current location id and the moment formatted
     * as a date.
     */
    private void putWidgetExtras(Intent intent, long time) {
        intent.putExtra("appWidgetId", this.widgetHolder.getWidgetRecord().widgetId);
        String locationId = this.widgetHolder.getLocationController().getCurrentLocationId();
        intent.putExtra("locationId", locationId);
        intent.putExtra("date", TimeUtils.formatDate(time));
    }

    private void refreshWidgetSize() {
        // Run whenever stored options exist so the fallback math is applied, but explicitly set
        // options take precedence over the result.
        WidgetOptions widgetOptions = this.widgetOptions2 != null ? this.checkWidgetSize(this.widgetOptions2) : null;
        if (this.getWidgetOptions() != null) {
            widgetOptions = this.getWidgetOptions();
        }

        boolean isPortrait = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // The same orientation pairing as in the constructor turns the chosen options into pixels.
        int width = DensityUtils.dpToPx(this.context, isPortrait?widgetOptions.minWidth:widgetOptions.maxWidth);
        int height = DensityUtils.dpToPx(this.context, isPortrait?widgetOptions.maxHeight:widgetOptions.minHeight);
        this.viewsBuilder.setWeatherState(CellStyle.fromForecast(this.getWeatherSettings(), this.getWeatherSettings().getWidgetById(this.getWidgetId())));
        // setSize reports whether the pixel size differs from before; an unchanged size or
        // disabled updates skip the rebuild.
        boolean sizeChanged = this.viewsBuilder.setSize(width, height, isPortrait);
        if (sizeChanged && this.isUpdateEnabled()) {
            this.updateViews();
        }
    }

    /**
     * Corrects reported options whose width is unusable: a minWidth that converts to more pixels
     * than the display's shorter side, or to zero or less, counts as suspicious. It works on a
     * copy, so the passed options stay unchanged. It also registers the orientation listener with
     * HostController.
     */
    private WidgetOptions checkWidgetSize(WidgetOptions op) {
        this.logDebug("ForecastWidgetController", "checkProblemWidgetSize: %s", op);
        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        int opWidth = DensityUtils.dpToPx(this.context, op.minWidth);
        int minDimension = Math.min(metrics.widthPixels, metrics.heightPixels);
        boolean isPortrait = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        boolean isSuspiciousDevice = opWidth > minDimension || opWidth <= 0;
        WidgetOptions result = op.copy();
        HostController.getInstance().addListener(this.orientationListener);
        this.logDebug("ForecastWidgetController", "checkProblemWidgetSize: isSuspiciousDevice=%b, isPortrait=%b", isSuspiciousDevice, isPortrait);
        // Only portrait is corrected. Example: a 1080 px wide display, a 150 px cell width and
        // density 3.0 give (1080 - 150) / 3 = 310 dp as minWidth, also used as maxWidth when that
        // was 0. A zero minHeight becomes 124, and a zero maxHeight copies minHeight.
        if (isSuspiciousDevice && isPortrait) {
            // Reported width is unusable, derive it from the display width minus one forecast cell
            int expectedWidth = this.context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
            int actualWidth = metrics.widthPixels;
            float density = metrics.density;
            int customMinWidth = (int)((float)(actualWidth - expectedWidth) / density);
            result.minWidth = customMinWidth;
            if (result.maxWidth == 0) {
                result.maxWidth = customMinWidth;
            }

            if (result.minHeight == 0) {
                result.minHeight = 124;
            }

            if (result.maxHeight == 0) {
                result.maxHeight = result.minHeight;
            }

            this.logDebug("ForecastWidgetController", "checkProblemWidgetSize.: display:w=%d,h=%d,den=%f, customMinWidth=%d", actualWidth, metrics.heightPixels, metrics.density, customMinWidth);
        }

        Log2.logInfo("ForecastWidgetController.checkProblemWidgetSize() widgetOptions: minWidth=" + op.minWidth + ", maxWidth=" + op.maxWidth + ", minHeight=" + op.minHeight + ", maxHeight=" + op.maxHeight + ", display.width=" + metrics.widthPixels + ", display.height=" + metrics.heightPixels);
        // In portrait the minimum height is replaced by the input's maxHeight, which overrides any
        // height set in the correction above.
        if (isPortrait) {
            result.minHeight = op.maxHeight;
        }

        this.logDebug("ForecastWidgetController", "checkProblemWidgetSize: using %s", result);
        return result;
    }

    /**
     * Address-menu clicks open the main app with action "open". Other clicks come back as an
     * APPWIDGET_UPDATE broadcast to ForecastWidgetProvider, with the clicked button id in
     * extra_item_id.
     */
    private Intent createIntent(boolean isAddressMenu, int buttonId) {
        Intent intent;
        if (isAddressMenu) {
            intent = MainIntents.createMainIntent(this.context);
            intent.setAction("open");
        } else {
            intent = new Intent(this.getContext(), ForecastWidgetProvider.class);
            intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            intent.putExtra("extra_item_id", buttonId);
        }

        return intent;
    }

    private PendingIntent createPendingIntent(Intent intent, boolean isAddressMenu, int requestCode) {
        if (isAddressMenu) {
            // FLAG_UPDATE_CURRENT gives existing intents fresh extras. A new request code per call
            // keeps each cell's intent distinct.
            return PendingIntent.getActivity(this.getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            // Non-menu clicks are delivered as broadcasts under the same flag and request-code
            // rules.
            return PendingIntent.getBroadcast(this.getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Backs TimeIntentFactory; the isTimeBar flag is passed on as isAddressMenu and so chooses
     * between activity and broadcast.
     */
    private PendingIntent createTimePendingIntent(int viewId, boolean isTimeBar, LocationInfo info, long time) {
        Intent intent = this.createIntent(isTimeBar, viewId);
        this.putWidgetExtras(intent, time);
        int requestCode = this.nextRequestCode();
        return this.createPendingIntent(intent, isTimeBar, requestCode);
    }

    /**
     * Backs ItemIntentFactory; the intent's button id is always -1, and the location and time
     * extras come from putItemExtras.
     */
    private PendingIntent createItemPendingIntent(int itemId, boolean isAddressMenu, LocationInfo info, long date) {
        Intent intent = this.createIntent(isAddressMenu, -1);
        this.putItemExtras(intent, info, date);
        int requestCode = this.nextRequestCode();
        return this.createPendingIntent(intent, isAddressMenu, requestCode);
    }

    private void onUpdateRequested(Event e) {
        this.updateViews();
    }

    /**
     * Pauses or resumes the forecast cache on every remote config change, depending on whether
     * background download is forbidden.
     */
    private void onSettingsChanged(Event e) {
        RemoteConfigController settings = HostController.getInstance().getSettingsStore();
        boolean isForbidden = settings.isBackgroundDownloadForbidden();
        LocationController locationController = this.widgetHolder.getLocationController();
        locationController.updater.forecastCache.setPaused(isForbidden);
    }

    /**
     * Logs a forecast analytics event for the current location only when the switch flag is set,
     * outside test mode and on Lollipop or later. These are the same conditions onStart uses.
     */
    private void onLocationLoaded(Event event) {
        PendingUpdates pendingUpdates = (PendingUpdates)((ValueEvent)event).getValue();
        if (!pendingUpdates.switchedChanged) {
            return;
        }
        if (Log2.testMode) {
            return;
        }
        if (!DeviceUtils.atLeastLollipop) {
            return;
        }
        LocationController locationController = this.widgetHolder.getLocationController();
        HostController.getInstance().getModel().getAnalytics().logEvent(locationController.getCurrentLocationId(), "forecast");
    }

    public void refresh() {
        if (!this.refreshing) {
            this.updateIfIdle();
        }
    }

    public void onCleanup() {
    }

    /**
     * The location id comes from the location controller. The time is added only for a nonzero
     * date, followed by the widget id.
     */
    protected void putItemExtras(Intent intent, LocationInfo info, long date) {
        info.getId();
        intent.putExtra("locationId", this.widgetHolder.getLocationController().getCurrentLocationId());
        if (date != 0L) {
            intent.putExtra("time", TimeUtils.formatTime(date));
        }

        intent.putExtra("appWidgetId", this.widgetHolder.getWidgetRecord().widgetId);
    }

    @Override
    public void onOptionsChanged(Bundle options) {
        super.onOptionsChanged(options);
        // New options from the host replace the stored ones before the size is recomputed.
        this.widgetOptions2 = new WidgetOptions(options);
        this.refreshWidgetSize();
    }

    @Override
    public void onReceiveIntent(Intent intent) {
        this.logDebug("ForecastWidgetController", "onReceive: widgetId=%d, intent=%s", this.widgetHolder.getWidgetRecord().widgetId, intent);
        if (this.widgetHolder == null) {
            return;
        }
        // Clicks are ignored while the widget is not interactive.
        if (!this.isInteractive()) {
            return;
        }
        this.viewsBuilder.onReceive(intent);
    }

    @Override
    public void setWidgetOptions(WidgetOptions options) {
        super.setWidgetOptions(options);
        this.refreshWidgetSize();
    }

    @Override
    public void setInteractive(boolean x) {
        super.setInteractive(x);
        // The view controller's click handling follows the widget's interactive flag.
        this.viewsBuilder.setInteractionEnabled(x);
    }

    @Override
    public void decorate(RemoteViews views) {
        // The header is applied in every case, the refresh and configuration buttons only when
        // interactive. Each call takes a new request code, so the configuration PendingIntent is
        // not shared with earlier ones.
        this.applyHeader(views);
        if (!this.interactive) {
            return;
        }
        this.setRefreshClick(views);
        int requestCode = ++requestCounter;
        Intent settingsIntent = this.createIntent(ForecastWidgetConfigurationActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btn_configuration, pendingIntent);
    }

    @Override
    public RemoteViews createRemoteViews() {
        // Returns null when disposed, or when interactive and no time tracker exists; updateViews
        // then sends nothing.
        if (this.disposed) {
            return null;
        } else {
            WidgetInfo widgetRecord = this.widgetHolder.getWidgetRecord();
            // Non-interactive widgets always show day 0; interactive ones read the selected day
            // stored in the tracker under this widget id.
            int selectedIndex = 0;
            if (this.interactive) {
                TimeState tracker = HostController.getInstance().getTracker();
                if (tracker == null) {
                    return null;
                }

                selectedIndex = tracker.getValue(widgetRecord.widgetId);
            }

            this.logDebug("ForecastWidgetController", "createView: id=%d, selectedDay=%d", widgetRecord.widgetId, selectedIndex);
            WidgetConfig store = this.getWeatherSettings();
            // Selection, style and additional section are set again before building, so settings
            // changed since construction take effect.
            this.viewsBuilder.setSelectedDay(selectedIndex);
            this.viewsBuilder.setWeatherState(CellStyle.fromForecast(store, widgetRecord));
            this.viewsBuilder.onResume(this.refreshing);
            WidgetInfo ps = store.getWidgetById(this.getWidgetId());
            if (ps != null) {
                this.viewsBuilder.setAdditionalSection(ps.getShowControls());
            }

            return this.viewsBuilder.createRemoteViews();
        }
    }

    @Override
    protected void onDispose() {
        // Undoes onStart's registrations and clears the view cache. The location listener is
        // removed only if present, the others unconditionally.
        LocationController locationController = this.widgetHolder.getLocationController();
        if (locationController.changeEvent.hasListener(this.locationListener)) {
            locationController.changeEvent.removeListener(this.locationListener);
        }

        this.widgetHolder.getMomentModel().getChangeEvent().removeListener(this.updateListener);
        HostController.getInstance().getTracker().changeSignal.removeListener(this.forecastListener);
        HostController.getInstance().removeListener(this.orientationListener);
        this.updateEvent.dispose();
        HostController.getInstance().getSettingsStore().configChanged.removeListener(this.settingsListener);
        this.viewsBuilder.clearCache();
    }

    @Override
    protected void onStart() {
        LocationController locationController = this.widgetHolder.getLocationController();
        // A current location id is required, because the analytics tag, the tracker event filter
        // and the intent extras all use it.
        if (locationController.getCurrentLocationId() == null) {
            throw new IllegalStateException("location.getId() is null");
        }
        WeatherLoadManager weatherManager = locationController.updater;
        locationController.changeEvent.addListener(this.locationListener);
        RemoteConfigController remoteConfig = HostController.getInstance().getSettingsStore();
        // Test mode skips analytics and forecast cache setup. Otherwise caching is enabled,
        // retries use the backoff intervals, and the cache starts paused if background download is
        // forbidden.
        if (!Log2.testMode) {
            if (DeviceUtils.atLeastLollipop) {
                HostController.getInstance().getModel().getAnalytics().logEvent(locationController.getCurrentLocationId(), "forecast");
            }

            ForecastWeather forecastWeather = weatherManager.forecastCache;
            WeatherUpdater controller = forecastWeather.getController();
            controller.cacheEnabled = true;
            controller.setRetryDelays(WeatherUpdater.backoffIntervals);
            forecastWeather.setPaused(remoteConfig.isBackgroundDownloadForbidden());
        }

        remoteConfig.configChanged.addListener(this.settingsListener);
        // An update is requested before the model and tracker listeners are added; the view
        // controller starts last.
        this.updateIfIdle();
        this.widgetHolder.getMomentModel().getChangeEvent().addListener(this.updateListener);
        HostController.getInstance().getTracker().changeSignal.addListener(this.forecastListener);
        this.viewsBuilder.onStart();
    }

    @Override
    protected void updateViews() {
        this.logDebug("ForecastWidgetController", "doUpdateRemoteViews");
        RemoteViews views = this.createRemoteViews();
        if (views == null) {
            return;
        }

        // The views built for this widget id replace what the host currently shows.
        AppWidgetManager manager = AppWidgetManager.getInstance(this.context);
        manager.updateAppWidget(this.getWidgetId(), views);
    }

    @Override
    protected void onWeatherUpdated() {
        RemoteConfigController remoteConfig = HostController.getInstance().getSettingsStore();
        WeatherLoadManager weatherManager = this.widgetHolder.getLocationController().updater;
        ForecastWeather forecastWeather = weatherManager.forecastCache;
        // After a weather update, a delay read from remote config becomes the cache's time offset,
        // but only when background weather is allowed for its provider.
        if (remoteConfig.isBackgroundWeatherAllowed(forecastWeather.getProvider())) {
            long offset = remoteConfig.getLongValue("limit_background_weather_delay_ms");
            forecastWeather.setTimeOffset(offset);
        }

    }

    @Override
    protected void onLocationUpdated() {
        RemoteConfigController remoteConfig = HostController.getInstance().getSettingsStore();
        WeatherLoadManager weatherManager = this.widgetHolder.getLocationController().updater;
        ForecastWeather forecastWeather = weatherManager.forecastCache;
        // A location update resets that offset to 0 and, if background weather is allowed, asks
        // the cache for a new update.
        forecastWeather.setTimeOffset(0L);
        if (remoteConfig.isBackgroundWeatherAllowed(forecastWeather.getProvider())) {
            forecastWeather.requestUpdate(false);
        }

    }
}
