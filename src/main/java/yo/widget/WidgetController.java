/*
 * Base for home-screen weather widgets. It owns one widget's WidgetModel, listens to location,
 * config and screen on/off signals, runs manual refreshes of current weather and forecast, and
 * redraws through the abstract updateViews. A WidgetInfo with a locationId is required. start()
 * wires listeners and then calls onStart. dispose() unwires them, drops task callbacks, calls
 * onDispose and nulls the model. A refresh sets refreshing while either load task is pending. Task
 * completion goes through onLoadFinish, which waits for both tasks and aligns the final redraw to
 * a one-second cycle. Static helpers build intents whose request codes come from one shared
 * counter.
 */
package yo.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import app.alarms.DeviceUtils;
import app.alarms.ManagerCompat;

import app.backstack.MainIntents;

import app.config2.DebugFlags;

import app.core.HostController;

import app.device2.Assertions;

import rs.lib.mp.event.Signal;

import app.i18n.Localization;

import kotlin.Unit;

import app.location.LocationController;
import app.location.PendingUpdates;

import app.precipitation.PressureTrend;

import app.remoteconfig.RemoteConfigController;

import core.AppContext;
import app.config2.Log2;

import app.timeline.CurrentWeatherCache;
import app.timeline.WeatherLoadManager;
import app.timeline.WeatherUpdater;

import app.views.RemoteViewHelper;

import app.widget.WidgetConfig;
import app.widget.WidgetConfigurationActivity;
import app.widget.WidgetModel;
import app.widget.WidgetOptions;
import app.widget.WidgetInfo;

import app.widget.icons.WidgetIconHelper;

import java.util.concurrent.TimeUnit;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;

import rs.lib.task2.Task2;

import weather.CurrentWeather;
import weather.WeatherFormatter;
import weather.WeatherLoadTask;

import yo.app.R;
import yo.widget.small.NanoWidgetProvider;

public abstract class WidgetController {
    /**
     * One second. The end-of-refresh redraw is snapped to a whole number of these after
     * lastRefreshTime.
     */
    private static final long animationPeriod = TimeUnit.SECONDS.toMillis(1L);
    /**
     * Shared by all controllers and pre-incremented for each PendingIntent, so the first code
     * handed out is 1001 and each later one differs.
     */
    public static int requestCounter = 1000;
    public static boolean debugMode = false;
    /**
     * Dispatched before every redraw attempt, even when updateEnabled is false; cleared in
     * dispose.
     */
    public Signal<Event> updateEvent = new Signal<>();
    /**
     * When false, updateRemoteViews still dispatches updateEvent but skips updateViews.
     */
    public boolean updateEnabled = true;
    protected boolean interactive = true;
    protected Context context;
    protected boolean showForecast;
    /**
     * True while a manual refresh still has a load task pending. While it holds, updateIfIdle and
     * onRefreshWeather do nothing and createRefreshPendingIntent returns null.
     */
    protected boolean refreshing;
    protected boolean disposed = false;
    /**
     * Set in the constructor and nulled by dispose; isDisposed checks this field rather than the
     * disposed flag.
     */
    protected WidgetModel widgetHolder;
    protected final WidgetInfo widgetParams;
    protected final int targetId;
    private final String logTag;
    private long lastRefreshTime;
    private WidgetOptions widgetOptions;
    private boolean started = false;
    private WidgetConfig weatherSettings;
    /**
     * currentWeatherTask and forecastTask are non-null only while that load is in flight and this
     * controller listens to its finish signal; onLoadFinish waits until both are null.
     */
    private WeatherLoadTask currentWeatherTask;
    private WeatherLoadTask forecastTask;
    /**
     * Logs the current location id as a current session event when a change reports
     * switchedChanged, under the same silence and API-level checks as start().
     */
    private EventListener<Event> locationChangeListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // The event must be a ValueEvent holding PendingUpdates; any other payload throws
            // ClassCastException.
            PendingUpdates updates = (PendingUpdates) ((ValueEvent) event).getValue();
            if (updates.switchedChanged && !Log2.silenced && DeviceUtils.atLeastLollipop) {
                LocationController model = widgetHolder.getModel();
                HostController.getInstance().getModel().getSession().logEvent(model.getCurrentLocationId(), "current");
            }
        }
    };
    /**
     * On every config change, re-reads isBackgroundDownloadForbidden and passes it to the weather
     * cache's setEnabled, as start() does.
     */
    private EventListener<Object> unitsChangeListener = new EventListener<Object>() {
        @Override
        public void onEvent(Object event) {
            RemoteConfigController remoteConfigController = HostController.getInstance().getSettingsStore();
            boolean enabled = remoteConfigController.isBackgroundDownloadForbidden();
            LocationController model = widgetHolder.getModel();
            CurrentWeatherCache weatherCache = model.updater.weatherCache;
            weatherCache.setEnabled(enabled);
        }
    };


    /**
     * Screen-on handler. It clears the request time, requests a forced load only if background
     * weather is allowed for the cache's provider, then calls the onLocationUpdated hook.
     */
    private EventListener<Event> refreshListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            RemoteConfigController remoteConfigController = HostController.getInstance().getSettingsStore();
            CurrentWeatherCache weatherCache = widgetHolder.getModel().updater.weatherCache;
            // The reset happens even when the load is not allowed.
            weatherCache.setRequestTime(0L);
            if (remoteConfigController.isBackgroundWeatherAllowed(weatherCache.getProvider())) {
                weatherCache.requestLoad(true);
            }
            onLocationUpdated();
        }
    };

    /**
     * Screen-off handler. When background weather is allowed, it sets the request time to the
     * remote value limit_background_weather_delay_ms. The onWeatherUpdated hook runs either way.
     */
    private EventListener<Event> delayedRefreshListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            RemoteConfigController remoteConfigController = HostController.getInstance().getSettingsStore();
            CurrentWeatherCache weatherCache = widgetHolder.getModel().updater.weatherCache;
            if (remoteConfigController.isBackgroundWeatherAllowed(weatherCache.getProvider())) {
                long delay = remoteConfigController.getLongValue("limit_background_weather_delay_ms");
                weatherCache.setRequestTime(delay);
            }
            onWeatherUpdated();
        }
    };
    private EventListener<Event> weatherTaskFinishedListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            logDebug(logTag, "onEvent: %s, finished=%b", event, currentWeatherTask.isFinished());
            // The listener detaches itself and clears the field before calling onLoadFinish, so
            // that call sees this task as done.
            currentWeatherTask.onFinishSignal.remove(weatherTaskFinishedListener);
            currentWeatherTask = null;
            onLoadFinish(false);
        }
    };
    private EventListener<Event> forecastTaskFinishedListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            logDebug(logTag, "onEvent: %s, finished=%b", event, forecastTask.isFinished());
            // Same pattern as the current-weather listener, for the forecast task.
            forecastTask.onFinishSignal.remove(forecastTaskFinishedListener);
            forecastTask = null;
            onLoadFinish(false);
        }
    };


    public WidgetController(Context context, WidgetInfo widgetParams, String logTag) {
        this.context = context;
        this.logTag = logTag;
        // Fails fast, before the model is built or listeners exist.
        if (widgetParams.locationId == null) {
            throw new IllegalStateException("locationId is null");
        }
        this.widgetHolder = new WidgetModel(widgetParams);
        this.targetId = widgetParams.providerId;
        this.widgetParams = widgetParams;
        logDebug(logTag, "init: " + widgetParams.widgetId);
        HostController hostController = HostController.getInstance();
        // Initial settings come from the host model's getLocationsList.
        WidgetConfig widgetConfig = hostController.getModel().getLocationsList();
        setWeatherSettings(widgetConfig);
    }

    /**
     * Broadcast with action yo.widget.ACTION_REFRESH, limited to this app's package and carrying
     * the widget id as extra_widget_id.
     */
    private Intent createRefreshIntent() {
        Intent intent = new Intent();
        intent.setAction("yo.widget.ACTION_REFRESH");
        intent.setPackage(this.context.getPackageName());
        intent.putExtra("extra_widget_id", this.widgetHolder.getInfo().widgetId);
        return intent;
    }

    /**
     * Target of the delayed post in onLoadFinish. It forces the redraw so it is not delayed a
     * second time.
     */
    private Unit onDelayedLoadFinish() {

        onLoadFinish(true);
        return null;
    }

    /**
     * Opens the main screen with action open and the locationId, date and time extras; date and
     * time may be null. NEW_TASK lets it start from a non-activity context, and CLEAR_TASK
     * replaces any existing task.
     */
    public static void startWidgetActivity(Context context, String locationId, String dateString, String timeString) {
        Intent i = MainIntents.createMainIntent(context);
        i.setAction("open");
        i.putExtra("locationId", locationId);
        i.putExtra("date", dateString);
        i.putExtra("time", timeString);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }

    /**
     * Returns while either task field is set. Otherwise, unless forced, the redraw is postponed to
     * the next one-second boundary after lastRefreshTime.
     */
    private void onLoadFinish(boolean force) {
        Log2.debug(this.logTag, "onLoadFinish: f=%b", force);
        if (this.currentWeatherTask != null) {
            logDebug(this.logTag, "onLoadFinish: tasks NOT ready");
            return;
        } else if (this.forecastTask != null) {
            logDebug(this.logTag, "onLoadFinish: tasks NOT ready");
            return;
        }
        long period = animationPeriod;
        // Example: 2,350 ms after the refresh, progress is 350, so the redraw is posted 650 ms
        // later, at the 3,000 ms mark. At 2,010 ms, progress is 10, which is 20 or less, so it
        // redraws now.
        long progress = (System.currentTimeMillis() - this.lastRefreshTime) % period;
        if (!force && progress > 20) {
            long delay = period - progress;
            logDebug(this.logTag, "onLoadFinish: delaying because of animation %d", delay);

            WidgetController controller = this;
            AppContext.getInstance().getHandler().postDelayed(controller::onDelayedLoadFinish, delay);
            return;
        }
        Log2.info(this.logTag, "onLoadFinish: all tasks finished");
        // Cleared before redrawing so the refresh icon returns to full alpha and the refresh click
        // is set again.
        this.refreshing = false;
        //update all step
        updateRemoteViews();
    }

    /**
     * Exceptions from updateViews are logged and swallowed, unless DebugFlags.crashOnError
     * rethrows them wrapped in RuntimeException.
     */
    private void updateRemoteViews() {
        updateEvent.dispatch(new Event("doUpdateRemoteViews"));
        if (!this.updateEnabled) {
            return;
        }
        try {
            updateViews();
        } catch (Exception e) {
            Log2.error(e);
            if (DebugFlags.crashOnError) throw new RuntimeException(e);
        }
    }

    public static void applyHeaderStyle(RemoteViews views, WidgetConfig cfg, boolean refreshing) {
        Integer textColor = cfg.textColor;
        RemoteViewHelper.setColorFilter(views, R.id.iv_configuration, textColor);
        RemoteViewHelper.setColorFilter(views, R.id.iv_refresh, textColor);
        // 51 of 255 dims the refresh icon to 20% while refreshing.
        int alpha = refreshing ? 51 : 255;
        RemoteViewHelper.setAlpha(views, R.id.iv_refresh, alpha);
    }

    /**
     * APPWIDGET_UPDATE broadcast to NanoWidgetProvider for one widget, with date explicitly null.
     * A fresh request code keeps FLAG_UPDATE_CURRENT from overwriting another PendingIntent's
     * extras.
     */
    public static PendingIntent createWidgetUpdateIntent(Context context, int widgetId, String locationId, int targetId) {
        Intent intent = new Intent(context, NanoWidgetProvider.class);
        intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("locationId", locationId);
        intent.putExtra("date", (String) null);
        intent.putExtra("extra_target_id", targetId);
        requestCounter++;
        return PendingIntent.getBroadcast(context, requestCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens a configuration activity for an existing widget (extra_new_widget false) in a fresh
     * task.
     */
    public static Intent createWidgetIntent(Class<? extends WidgetConfigurationActivity> cls, Context context, int widgetId) {
        Intent intent = new Intent(context, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("extra_new_widget", false);
        return intent;
    }

    public int getWidgetId() {
        return this.widgetHolder.getInfo().widgetId;
    }

    public WidgetModel getWidgetHolder() {
        return widgetHolder;
    }

    /**
     * Same shared counter the static helpers use.
     */
    public int nextRequestCode() {
        return ++requestCounter;
    }

    public WidgetConfig getWeatherSettings() {
        return this.weatherSettings;
    }

    /**
     * True only after dispose. Most methods dereference widgetHolder and throw
     * NullPointerException after that point.
     */
    public boolean isDisposed() {
        return this.widgetHolder == null;
    }

    public boolean isInteractive() {
        return this.interactive;
    }

    public boolean isUpdateEnabled() {
        return this.updateEnabled;
    }

    public boolean isStarted() {
        return this.started;
    }

    /**
     * Only logs the parsed options and orientation; nothing is stored here, as storing is done by
     * setWidgetOptions.
     */
    public void onOptionsChanged(Bundle newOptions) {
        WidgetOptions options = new WidgetOptions(newOptions);
        boolean isPortrait = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        Log2.debug(this.logTag, "onAppWidgetOptionsChanged: isPortrait=%b, %s", isPortrait, options);
    }

    public void onReceiveIntent(Intent intent) {
    }

    protected void openLocation() {
        openLocationWithTime(null, null);
    }

    /**
     * Opens the location currently selected in the model, which can differ from
     * widgetParams.locationId.
     */
    protected void openLocationWithTime(String dateString, String timeString) {
        String locationId = this.widgetHolder.getModel().getCurrentLocationId();
        startWidgetActivity(this.context, locationId, dateString, timeString);
    }

    /**
     * Requests a forced current-weather load, and a forced forecast load when showForecast is set.
     * Each unfinished task is stored and its finish signal is listened to.
     */
    public void onRefreshWeather() {
        Log2.debug(this.logTag, "onRefreshWeather: myIsRefreshing=%b", this.refreshing);
        if (this.refreshing) {
            return;
        }
        this.lastRefreshTime = System.currentTimeMillis();
        //start all step
        LocationController model = widgetHolder.getModelTask().getLocation();

        WeatherLoadTask currentWeatherReloadTask = model.updater.weatherCache.requestLoad(true);
        boolean isFinished = true;
        boolean currentPending = false;
        boolean forecastPending = false;
        // A null task is logged as a warning, or throws under DebugFlags.crashOnNullTask; either
        // way it does not count as pending.
        if (currentWeatherReloadTask == null) {
            if (DebugFlags.crashOnNullTask) throw new RuntimeException("currentWeatherReloadTask null");
            Log2.warn("onWidgetRefresh", "currentWeatherReloadTask null");
        } else if (!currentWeatherReloadTask.isFinished()) {
            currentWeatherTask = currentWeatherReloadTask;
            currentWeatherReloadTask.onFinishSignal.add(weatherTaskFinishedListener);
            isFinished = false;
            currentPending = true;
        }
        Log2.debug(this.logTag, "onRefreshWeather: currentWeatherReloadTask=%s, finished=%b", currentWeatherReloadTask, isFinished);

        if (showForecast) {
            WeatherLoadTask task = model.updater.forecastCache.requestForecast(true);
            isFinished = true;
            if (task == null) {
                if (DebugFlags.crashOnNullTask) throw new RuntimeException("forecastTask null");
                Log2.warn("onWidgetRefresh", "forecastTask null");
            } else if (!task.isFinished()) {
                forecastTask = task;
                task.onFinishSignal.add(forecastTaskFinishedListener);
                isFinished = false;
                forecastPending = true;
            }
            Log2.debug(this.logTag, "onRefreshWeather: forecastTask=%s, finished=%b", task, isFinished);
        }

        //update all step
        refreshing = currentPending || forecastPending;
        Log2.debug(this.logTag, "onRefreshWeather: show refreshing=%b", refreshing);
        updateRemoteViews();
    }

    public void reloadLocation() {
        WidgetModel widget = widgetHolder;
        WidgetInfo record = widget.getInfo();
        LocationController model = widget.getModel();
        // Re-selects the widget's configured location, undoing any other selection, then redraws
        // unless refreshing.
        model.selectLocation(record.locationId);
        updateIfIdle();
    }

    public void setUpdateEnabled(boolean value) {
        this.updateEnabled = value;
    }

    public void setWidgetOptions(WidgetOptions widgetOptions) {
        this.widgetOptions = widgetOptions;
    }

    public void setInteractive(boolean value) {
        this.interactive = value;
    }

    public void setWeatherSettings(WidgetConfig value) {
        this.weatherSettings = value;
    }

    /**
     * Task and signal listeners are removed while widgetHolder is still set, because the location
     * model comes from it. onDispose runs before widgetHolder.dispose, so subclasses can still
     * reach the model. A second call throws NullPointerException at getWidgetId.
     */
    public void dispose() {
        logDebug(this.logTag, "dispose: id=%d", getWidgetId());
        this.disposed = true;

        Task2 task = currentWeatherTask;
        if (task != null) {
            task.onFinishSignal.remove(weatherTaskFinishedListener);
            currentWeatherTask = null;
        }

        task = forecastTask;

        if (task != null) {
            task.onFinishSignal.remove(forecastTaskFinishedListener);
            forecastTask = null;
        }

        LocationController old = widgetHolder.getModel();
        if (old.changeEvent.contains(locationChangeListener)) {
            old.changeEvent.remove(locationChangeListener);
        }
        HostController.getInstance().getSettingsStore().configChanged.removeListener(unitsChangeListener);
        HostController.getInstance().screenOnActions.removeListener(refreshListener);
        HostController.getInstance().screenOffActions.removeListener(delayedRefreshListener);
        updateEvent.clear();
        onDispose();
        widgetHolder.dispose();
        widgetHolder = null;
    }

    protected abstract void onDispose();

    /**
     * Sets started and subscribes to location changes. Unless logging is silenced, it also logs a
     * session event and configures the updater's cache and retry delays. The config and screen
     * on/off listeners are always added, and the subclass's onStart runs last.
     */
    public void start() {
        if (Log2.debugEnabled) {
            Log2.verbose("WidgetController.start(), id=" + this.getWidgetId());
        }
        this.started = true;
        HostController host = HostController.getInstance();

        LocationController locationController = widgetHolder.getModel();
        locationController.changeEvent.add(locationChangeListener);

        WeatherLoadManager updater = locationController.updater;
        RemoteConfigController c = host.getSettingsStore();

        if (!Log2.silenced) {
            if (DeviceUtils.atLeastLollipop) {
                host.getModel().getSession().logEvent(widgetHolder.getInfo().locationId, "current");
            }

            CurrentWeatherCache weatherCache = updater.weatherCache;
            WeatherUpdater w = weatherCache.getWeatherUpdater();
            // This setup runs only in the not-silenced branch. When silenced, only a later config
            // change sets the cache's enabled state, through unitsChangeListener.
            w.cacheEnabled = true;
            w.setRetryDelays(WeatherUpdater.refreshIntervals);
            boolean enabled = c.isBackgroundDownloadForbidden();
            weatherCache.setEnabled(enabled);
        }

        c.configChanged.add(unitsChangeListener);
        HostController.getInstance().screenOnActions.add(refreshListener);
        HostController.getInstance().screenOffActions.add(delayedRefreshListener);
        onStart();
    }

    protected abstract void onStart();

    public abstract RemoteViews createRemoteViews();

    /**
     * Picks the rounded or square drawable, then sets alpha and tint. The settings alpha is scaled
     * to 0–255 and truncated, so 0.5 gives 127.
     */
    protected void updateBackground(RemoteViews rv, int viewId) {
        WidgetConfig settings = this.weatherSettings;
        boolean roundedCorners = settings.roundedCorners;

        int backgroundImage = roundedCorners ? R.drawable.small_widget_background : R.drawable.small_widget_square_background;

        rv.setImageViewResource(viewId, backgroundImage);

        LocationController model = widgetHolder.getModel();
        String resolvedId = model.getResolvedId();
        String region = HostController.getInstance().getTracker().getRegion();
        String language = HostController.getInstance().getModel().getSession().getLocale();

        // When the resolved location id matches the tracker's region but not the session locale,
        // the settings are overridden with alpha 0.8 (204) and a fixed color.
        boolean disableBg = Assertions.matches(resolvedId, region) && !Assertions.matches(resolvedId, language);
        float alpha = settings.getBackgroundAlpha();
        int color = settings.backgroundColor;

        if (disableBg) {
            alpha = 0.8f;
            color = 0xFF117EB1;
        }

        int a = (int) (alpha * 255);

        RemoteViewHelper.setAlpha(rv, viewId, a);
        // The color is forced opaque so transparency comes only from setAlpha.
        RemoteViewHelper.setColorFilter(rv, viewId, 0xFF000000 | color);
    }

    protected void updatePressure(RemoteViews remoteViews, int viewId) {

        CurrentWeather weather = widgetHolder.getModelTask().weather;
        PressureTrend pressure = weather.pressure;

        String text = Localization.translate("Pressure") + " ";
        // Prints "?" instead of a value when the pressure reports an error or there is no weather.
        if (pressure.getError() != null || !weather.hasWeather) {
            text += "?";
        } else {
            text += WeatherFormatter.formatPressure(weather);
            if (!Float.isNaN(pressure.getTrend())) {

            }
        }

        applyText(remoteViews, viewId, text);
    }

    public void updateIfIdle() {
        // onLoadFinish redraws once the pending tasks end, so skipping here loses nothing.
        if (this.refreshing) {
            return;
        }
        updateRemoteViews();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected Bundle loadWidgetOptions() {
        // Any failure reading the options is wrapped in WidgetServiceDeadException.
        AppWidgetManager widgetManager = ManagerCompat.getAppWidgetManager(getContext());
        try {
            boolean strictWidgetOptions = DebugFlags.strictWidgetOptions;
            return widgetManager.getAppWidgetOptions(this.widgetHolder.getInfo().widgetId);
        } catch (Exception e) {
            throw new WidgetServiceDeadException(e);
        }
    }

    protected void applyTextColor(RemoteViews rv, int viewId) {
        int color = this.weatherSettings.textColor;
        // Forces full opacity on the configured text color.
        color |= 0xff000000;
        rv.setTextColor(viewId, color);
    }

    protected void applyText(RemoteViews remoteViews, int viewId, String text) {
        remoteViews.setTextViewText(viewId, text);
        applyTextColor(remoteViews, viewId);
    }

    protected void logDebug(String tag, String message, Object... args) {
        if (Log2.debugEnabled) {
            Log2.debug(tag, message, args);
        }
    }

    protected void updateWeatherIcon(RemoteViews rv, int viewId) {
        WidgetConfig settings = this.weatherSettings;
        CurrentWeather w = widgetHolder.getModelTask().weather;

        int visibility = View.INVISIBLE;
        // The icon is shown only when weather exists and isExpired() is false; in every other case
        // it is hidden but still takes up its space.
        if (w.hasWeather && !w.isExpired()) {
            visibility = View.VISIBLE;
        }
        rv.setViewVisibility(viewId, visibility);

        if (visibility == View.VISIBLE) {
            boolean isNight = widgetHolder.getModelTask().isNight();
            String iconSetId = settings.getIconSet();
            logDebug(this.logTag, "updateWeatherIcon: iconSetId=%s", iconSetId);
            WidgetIconHelper helper = WidgetIconHelper.INSTANCE;
            // The resource index passed is the helper's default icon plus the value from
            // pickDayTimeIndex.
            helper.applyIconSet(rv, viewId, iconSetId, helper.getDefaultIcon() + pickDayTimeIndex(w, isNight));
        }
    }

    protected int pickDayTimeIndex(CurrentWeather w, boolean isNight) {
        // Returns the icon picker's value unchanged, including -1.
        int index = widgetHolder.getIconPicker().pickForDayTime(w, isNight);
        if (index == -1) {
            return -1;
        }
        return index;
    }

    protected Intent createIntent(Class<? extends WidgetConfigurationActivity> cls) {
        return createWidgetIntent(cls, this.context, this.widgetHolder.getInfo().widgetId);
    }

    protected void applyHeader(RemoteViews rv) {
        applyHeaderStyle(rv, this.getWeatherSettings(), this.refreshing);
    }

    protected void onWeatherUpdated() {
    }

    protected void onLocationUpdated() {
    }

    public Context getContext() {
        return context;
    }

    protected abstract void updateViews();

    public WidgetOptions getWidgetOptions() {
        return this.widgetOptions;
    }

    protected void setRefreshClick(RemoteViews rv) {
        rv.setOnClickPendingIntent(R.id.btn_refresh, createRefreshPendingIntent());
    }

    /**
     * Returns null while refreshing, so setRefreshClick then gives the refresh button a null
     * intent.
     */
    protected PendingIntent createRefreshPendingIntent() {
        if (this.refreshing) {
            return null;
        }
        Intent intent = createRefreshIntent();
        int requestCode = ++WidgetController.requestCounter;
        return PendingIntent.getBroadcast(this.context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Fires the main intent at once through a PendingIntent with a fresh request code; a
     * CanceledException is only printed.
     */
    protected void launchMainActivity() {
        Intent i = MainIntents.createMainIntent(context);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.widgetHolder.getInfo().widgetId);
        i.putExtra("locationId", widgetHolder.getModel().getCurrentLocationId());
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getContext(),
                nextRequestCode(),
                i,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    protected PendingIntent createWidgetPendingIntent() {
        int widgetId = this.widgetHolder.getInfo().widgetId;
        // Uses the model's current location id, not the configured one.
        return createWidgetUpdateIntent(this.context, widgetId, this.widgetHolder.getModel().getCurrentLocationId(), this.targetId);
    }

    /**
     * Thrown by loadWidgetOptions around any failure from AppWidgetManager.
     */
    public static class WidgetServiceDeadException extends RuntimeException {
        public WidgetServiceDeadException(Exception e) {
            super(e);
        }
    }
}
