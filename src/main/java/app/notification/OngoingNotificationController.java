/*
 * Keeps an ongoing status-bar notification for a foreground service in step with the weather at
 * the home location. start() creates a NotificationMomentHolder, registers a broadcast receiver
 * and listeners for moment changes, screen on/off, options and remote config, sets up the current
 * and forecast caches, then posts the notification and calls startForeground; stop() undoes each
 * of these. Every refresh goes through updateNotificationSafely, which rebuilds the whole
 * notification from the shared moment and selectedItemId and reposts it under the id from
 * getNotificationId. Tapping a forecast item moves the moment away from live, and a timer later
 * returns it to live.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.alarms.DeviceUtils;
import core.AppContext;
import app.device.DeviceInfo;
import app.log.Log;
import app.config2.DebugFlags;
import app.config2.ErrorReporter;
import app.core.HostController;
import app.datetime.PeriodicTimer;
import app.datetime.TimeUtils;
import app.device2.Assertions;
import app.location.LocationController;
import app.location.LocationManager2;
import app.moment.DeltaFlags;
import app.moment.MomentModel;
import app.remoteconfig.RemoteConfigController;
import app.settings2.NotificationOptions;
import app.timeline.CurrentWeatherCache;
import app.timeline.ForecastWeather;
import app.timeline.WeatherLoadManager;
import app.timeline.WeatherUpdater;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;
import rs.lib.mp.time.Moment;

import yo.app.R;
import yo.host.service.OngoingNotificationService;
import yo.lib.model.repository.Options;

public class OngoingNotificationController {
    /**
     * Last notification handed to startForeground; it is set by start() and
     * startForegroundNotification() and cleared by stop().
     */
    private Notification notification;
    /**
     * Non-null only between start() and stop(), so it also marks whether the controller is
     * running; start() throws if it is already set, and stop() returns at once if it is null.
     */
    private NotificationMomentHolder weatherContext;
    /**
     * Created near the end of start(), so it is null until start() has built the first
     * notification.
     */
    private PeriodicTimer refreshTimer;

    /**
     * Passed as the day offset to ForecastNotificationBuilder; 0 means nothing is selected, and it
     * is reset to 0 when the timer fires.
     */
    private int selectedItemId;
    /**
     * Fires when refreshTimer ticks: it drops the selection, puts the moment back on live time and
     * notifies listeners before the rebuild, so the notification shows current weather again.
     */
    final private EventListener<Event> resetToLiveListener = (event) -> {
        log("onResetToLiveTick: ");
        selectedItemId = 0;
        Moment m = weatherContext.getMoment();
        m.setLive();
        m.notifyChanged();
        updateNotificationSafely();
    };
    private OngoingNotificationService service;
    /**
     * Registered on the application context in start() and unregistered there in stop(); all
     * filtered actions go to handleIntent.
     */
    private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log("onReceive: intent=%s", intent);
            handleIntent(intent);
        }
    };

    private EventListener<Event> settingsListener = this::onWeatherChanged;
    /**
     * Runs on remote config change: reapplies the cache state from the background-download and
     * scheduled-download flags, by the same rule as start().
     * The forecast follows only while the forecast option is on.
     */
    private EventListener homeSettingsListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            RemoteConfigController remoteConfigController = HostController.getInstance().getSettingsStore();
            LocationController location = weatherContext.getLocation();
            WeatherLoadManager updater = location.updater;
            CurrentWeatherCache weatherCache = updater.weatherCache;
            ForecastWeather forecastCache = updater.forecastCache;
            boolean weatherCacheEnabled = remoteConfigController.isBackgroundDownloadForbidden()
                    || !remoteConfigController.getFlag("schedule_downloads_when_foreground_service_2");
            weatherCache.setEnabled(weatherCacheEnabled);
            forecastCache.setPaused(weatherCacheEnabled && NotificationOptions.isForecastEnabled());
        }
    };
    /**
     * Reacts to MomentModel changes. The flags are read from the ValueEvent as DeltaFlags, and
     * changes that touch none of all, weather, day or timeRange are ignored, which avoids rebuilds
     * on unrelated changes.
     */
    private EventListener weatherStateListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            DeltaFlags weath = ((DeltaFlags)((ValueEvent)e).getValue());
            if (!weath.all && !weath.weather && !weath.day && weath.timeRange == null) {
                return;
            }
            Moment moment = weatherContext.getMoment();
            // The notification keeps its own Moment, so the model's time zone is copied onto it
            // before the change is announced.
            moment.setTimeZone(weatherContext.getMomentModel().moment.getTimeZone());
            moment.notifyChanged();
            updateNotificationSafely();
        }
    };
    /**
     * Added to screenOnActions, so it runs when the screen turns on: it clears the request delay
     * and asks for immediate loads, but only for providers that remoteConfig allows in the
     * background.
     */
    private EventListener resetDelayListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            RemoteConfigController remoteConfig = HostController.getInstance().getSettingsStore();
            LocationController location = weatherContext.getLocation();
            WeatherLoadManager updater = location.updater;
            CurrentWeatherCache weatherCache = updater.weatherCache;
            // Zero removes any delay that limitDelayListener set while the screen was off.
            weatherCache.setRequestTime(0);
            String provider = weatherCache.getProvider();
            if (remoteConfig.isBackgroundWeatherAllowed(provider)) {
                weatherCache.requestLoad(true);
            }
            // The forecast cache is only touched while the forecast option is on, so a disabled
            // forecast is not downloaded.
            if (NotificationOptions.isForecastEnabled()) {
                ForecastWeather forecastCache = updater.forecastCache;
                forecastCache.setTimeOffset(0);
                provider = forecastCache.getProvider();
                if (remoteConfig.isBackgroundWeatherAllowed(provider)) {
                    forecastCache.requestUpdate(true);
                }
            }
        }
    };
    /**
     * Added to screenOffActions. It applies the remote value limit_background_weather_delay_ms as
     * the request time of the current cache and the time offset of the forecast cache, each gated
     * by the same background permission check as resetDelayListener.
     */
    private EventListener limitDelayListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            RemoteConfigController remoteConfig = HostController.getInstance().getSettingsStore();
            long time = remoteConfig.getLongValue("limit_background_weather_delay_ms");
            LocationController location = weatherContext.getLocation();
            WeatherLoadManager updater = location.updater;
            CurrentWeatherCache weatherCache = updater.weatherCache;
            String provider = weatherCache.getProvider();
            if (remoteConfig.isBackgroundWeatherAllowed(provider)) {
                weatherCache.setRequestTime(time);
            }
            if (NotificationOptions.isForecastEnabled()) {
                ForecastWeather forecastWeather = updater.forecastCache;
                provider = forecastWeather.getProvider();
                if (remoteConfig.isBackgroundWeatherAllowed(provider)) {
                    forecastWeather.setTimeOffset(time);
                }
            }
        }
    };

    public OngoingNotificationController(OngoingNotificationService service) {
        this.selectedItemId = 0;
        this.service = service;
    }

    /**
     * Derives the id from the app version code plus 30, so that 812 gives 842; a negative version
     * code falls back to 30, and a report is sent only in debug builds. The same id is used for
     * notify, cancel and startForeground, so all of them address one notification.
     */
    public static int getNotificationId(Context context) {
        int versionCode = DeviceUtils.getVersionCode(context);
        int nid = versionCode + 30;
        if (versionCode < 0) {
            nid = 30;
        }
        if (DebugFlags.debug) {
            Log.debug("OngoingNotificationController", "buildNotificationId: vc=%d, nid=%d", new Object[]{versionCode, nid});
        }
        if (DebugFlags.debug && versionCode < 0) {
            ErrorReporter.report(new IllegalStateException("Invalid version code - " + versionCode));
        }
        return nid;
    }

    /**
     * Static so it can clear the notification without a controller instance; it uses the same id
     * as every post.
     */
    public static void cancelNotification(Context context) {
        ((NotificationManager) context.getSystemService("notification")).cancel(getNotificationId(context));
    }

    /**
     * The channel id "prima" must match the builders and the block-state check in handleIntent.
     * Low importance, no badge and a null sound keep the ongoing notification quiet. Only called
     * on API 26 and above, where channels exist.
     */
    private NotificationChannel createNotificationChannel() {
        NotificationManager nm = (NotificationManager) this.service.getSystemService("notification");
        Resources r = this.service.getResources();
        NotificationChannel channel = new NotificationChannel("prima", r.getString(R.string.temperature_in_status_bar), NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        channel.setSound(null, null);
        nm.createNotificationChannel(channel);
        return channel;
    }

    private void onWeatherChanged(Event e) {
        updateNotificationSafely();
    }

    /**
     * The message is a String.format pattern, so any literal percent sign in it must be escaped.
     */
    private void log(String message, Object... args) {
        Log.log("OngoingNotificationController::" + String.format(message, args));
    }

    /**
     * Returns true when the intent is rejected (no location id or no item id) and false after a
     * refresh; handleIntent ignores the result. The date extra takes precedence over the time
     * extra, and with neither the moment goes back to live.
     */
    private boolean handleForecastItemSelected(Intent intent) {
        long start = System.currentTimeMillis();
        String locationId = intent.getStringExtra("locationId");
        // The assertion only signals in checked builds; the null check below still reports and
        // stops the handling.
        Assertions.assertNotNull(locationId, "Ouch!");
        if (locationId == null) {
            ErrorReporter.report(new IllegalArgumentException("location id NOT set"));
            return true;
        }
        long day = TimeUtils.parseDate(intent.getStringExtra("date"));
        long hour = TimeUtils.parseTime(intent.getStringExtra("time"));
        Moment delta = weatherContext.getMoment();
        if (day != 0) {
            // Sets the day only if it differs from the current local day or the day part is not
            // "day", so choosing the same day again does not reset the moment.
            if (TimeUtils.getDayDelta(delta.getLocalTime(), day) != 0 || !"day".equals(delta.dayPart)) {
                delta.setLocalDay(day);
            }
        } else if (hour != 0) {
            // Skips setLocalTime when the moment is already at the chosen hour.
            if (!(delta.getLocalTimeMs() == hour))
                delta.setLocalTime(hour);
        } else if (!delta.isLive()) {
            delta.setLive();
        }

        Assertions.assertTrue(intent.hasExtra("extra_item_id"), "Ouch!");
        if (intent.hasExtra("extra_item_id")) {
            // Falls back to -1 if the extra is missing, which the assertion below flags; hasExtra
            // has already been checked, so this is only a guard.
            selectedItemId = intent.getIntExtra("extra_item_id", -1);
            Assertions.assertFalse(selectedItemId == -1, "Ouch!");
            delta.notifyChanged();
            if (Log.verbose) {
                long finishTime = System.currentTimeMillis();
                Log.debug("OngoingNotificationController", "onIntent: finished in %d ms", new Object[]{finishTime - start});
            }
            // A moment away from live time returns to live after the timer fires
            if (!delta.isLive()) {
                // reset() before start() restarts the countdown in full on every selection, so the
                // return to live happens one full period after the last tap.
                refreshTimer.reset();
                refreshTimer.start();
            } else if (refreshTimer.isRunning()) refreshTimer.stop();

            // Rebuilds with the new selectedItemId as the day offset.
            updateNotificationSafely();
            return false;
        }
        ErrorReporter.report(new IllegalArgumentException("onIntent: selected item id missing"));
        return true;

    }

    /**
     * Only the four actions registered in start() reach this method. The two block-state actions
     * refresh only when the app or the "prima" channel is unblocked, because nothing is shown
     * while it is blocked.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if ("yo.notification.UPDATE".equals(action)) {
            // Clears the host's initialized flag before rebuilding; handleCommand handles the same
            // action without doing this.
            HostController.getInstance().isInitialized = false;
            updateNotificationSafely();
            return;
        }
        if ("yo.notification.ACTION_FORECAST_ITEM_SELECTED".equals(action)) {
            handleForecastItemSelected(intent);
            return;
        }
        boolean blocked;
        if ("android.app.action.APP_BLOCK_STATE_CHANGED".equals(action)) {
            blocked = intent.getBooleanExtra("android.app.extra.BLOCKED_STATE", false);
            if (!blocked) {
                updateNotificationSafely();
            }
        }
        if ("android.app.action.NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED".equals(action)) {
            String channelId = intent.getStringExtra("android.app.extra.NOTIFICATION_CHANNEL_ID");
            blocked = intent.getBooleanExtra("android.app.extra.BLOCKED_STATE", false);
            if ("prima".equals(channelId) && !blocked) {
                updateNotificationSafely();
            }
        }
    }

    /**
     * Builds a minimal placeholder with an empty custom layout, minimum priority and secret
     * visibility, and posts it, so that startForeground has a notification before any weather has
     * been loaded.
     */
    private Notification createInitialNotification() {
        NotificationManager nm = (NotificationManager) service.getSystemService("notification");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.service, "prima");
        if (Build.VERSION.SDK_INT >= 16) {
            builder.setPriority(-2);
        }
        builder.setCategory("status");
        builder.setVisibility(-1);
        builder.setAutoCancel(false);
        builder.setOnlyAlertOnce(false);
        builder.setOngoing(true);
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setChannelId("prima");
        }
        builder.setContent(new RemoteViews(this.service.getPackageName(), R.layout.standard_notification_layout));
        builder.setSmallIcon(R.drawable.ic_yowindow_transparent);
        builder.setContentTitle("YoWindow");
        builder.setContentText("");
        Notification notification = builder.build();
        nm.notify(getNotificationId(this.service), notification);
        return notification;
    }

    /**
     * Single entry point for every refresh; a build failure is reported and the previous
     * notification stays on screen.
     */
    private void updateNotificationSafely() {
        try {
            updateNotification();
        } catch (NotificationBuildException e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Uses reflection to reach a vendor field and method that only exist on devices where
     * DeviceInfo.isMiui is true. Any failure is swallowed, and the notification is then posted
     * without the custom icon.
     */
    private void setMiuiCustomIcon(Notification notification) {
        if (DeviceInfo.isMiui) {
            try {
                Field field = notification.getClass().getDeclaredField("extraNotification");
                Class<?> miuiNotificationClass = Class.forName("android.app.MiuiNotification");
                Method method = miuiNotificationClass.getMethod("setCustomizedIcon", new Class[]{Boolean.TYPE});
                method.invoke(field.get(notification), new Object[]{Boolean.valueOf(true)});
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rebuilds the whole notification from current options on each call rather than patching the
     * old one. It returns null without posting when AppContext.fatalError is set, and it turns a
     * NullPointerException from build() into NotificationBuildException.
     */
    private Notification updateNotification() throws NotificationBuildException {
        if (AppContext.fatalError != null) {
            return null;
        }
        long time = System.currentTimeMillis();
        NotificationManager nm = (NotificationManager) service.getSystemService("notification");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "prima");
        // 1 and -2 are NotificationCompat PRIORITY_HIGH and PRIORITY_MIN: the notification is
        // raised only when the temperature notification option is on.
        int priority = NotificationOptions.isTemperatureNotificationEnabled() ? 1 : -2;
        if (Build.VERSION.SDK_INT >= 16) {
            builder.setPriority(priority);
        }
        builder.setCategory("status");
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setChannelId("prima");
        }
        // 1 is VISIBILITY_PUBLIC and -1 is VISIBILITY_SECRET; below API 21 the notification is
        // always public.
        int visibility = (NotificationOptions.isLockScreenEnabled() || Build.VERSION.SDK_INT < 21) ? 1 : -1;
        builder.setVisibility(visibility);
        ForecastNotificationBuilder forecastBuilder = new ForecastNotificationBuilder(service, weatherContext);
        forecastBuilder.setVisible(NotificationOptions.isForecastEnabled());
        // 0 shows the live moment; other values come from a forecast item tap.
        forecastBuilder.setDayOffset(selectedItemId);
        forecastBuilder.updateBuilder(builder);
        builder.setAutoCancel(false);
        builder.setOnlyAlertOnce(false);
        builder.setOngoing(true);
        Notification notification;
        try {
            notification = builder.build();
        } catch (NullPointerException e) {
            throw new NotificationBuildException();
        }
        setMiuiCustomIcon(notification);
        if (Log.verbose) {
            Log.debug("OngoingNotificationController", "updateNotification: finished in %d ms", new Object[]{System.currentTimeMillis() - time});
        }
        // Records whether the system has blocked the app or the "prima" channel, so
        // NotificationOptions reflects it even though the notification is still posted.
        boolean enabled = DeviceUtils.areNotificationsEnabled(service);
        boolean channelEnabled = DeviceUtils.isNotificationChannelEnabled(service, "prima");
        NotificationOptions.setSystemBlocked(!enabled || !channelEnabled);
        time = System.currentTimeMillis();
        // Posting under the same id replaces the notification already on screen instead of adding
        // a second one.
        nm.notify(getNotificationId(service), notification);
        if (Log.verbose) {
            Log.debug("OngoingNotificationController", "notificationManager.notify() finished in %d ms", new Object[]{System.currentTimeMillis() - time});
        }
        return notification;
    }

    /**
     * Undoes start() in the reverse direction. The notification is cancelled and listeners are
     * detached before the holder is disposed, so no listener runs against a disposed context. The
     * receiver is removed from the application context, which is the same context it was
     * registered on.
     */
    public void stop() {
        if (weatherContext == null) return;
        cancelNotification(this.service);
        notification = null;
        LocationController location = weatherContext.getLocation();
        WeatherLoadManager updater = location.updater;
        CurrentWeatherCache weatherCache = updater.weatherCache;
        ForecastWeather forecastCache = updater.forecastCache;
        MomentModel momentModel = weatherContext.getMomentModel();
        momentModel.getChangeEvent().remove(weatherStateListener);
        // Resets the caches to the disabled and unpaused state they had before start().
        weatherCache.setEnabled(false);
        forecastCache.setPaused(false);
        weatherContext.dispose();
        weatherContext = null;
        Context applicationContext = this.service.getApplicationContext();
        applicationContext.unregisterReceiver(this.intentReceiver);
        HostController.getInstance().screenOnActions.removeListener(resetDelayListener);
        HostController.getInstance().screenOffActions.removeListener(limitDelayListener);
        Options.getRead().onChange.removeListener(settingsListener);
        RemoteConfigController config = HostController.getInstance().getSettingsStore();
        config.configChanged.removeListener(homeSettingsListener);
        this.refreshTimer.onTick.remove(resetToLiveListener);
        this.refreshTimer.stop();
        this.refreshTimer = null;
    }

    /**
     * Creates the channel on API 26 and above before posting, since a notification for a channel
     * that does not exist is not shown there. The placeholder then goes to startForeground under
     * the shared id.
     */
    public void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            createNotificationChannel();
        }
        this.notification = createInitialNotification();
        if (OngoingNotificationService.debug) {
            Log.log("OngoingNotificationController.onCreate(), before startForeground()");
        }
        this.service.startForeground(getNotificationId(service), this.notification);
    }

    /**
     * A null intent is ignored; only the update action triggers a rebuild.
     */
    public void handleCommand(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("yo.notification.UPDATE".equals(action)) {
            updateNotificationSafely();
        }
    }

    /**
     * Must be called once before stop(), and a second call without stop() throws. When fatalError
     * is set it returns before anything is created, which leaves weatherContext null so that
     * stop() does nothing.
     */
    public void start() {
        if (OngoingNotificationService.debug) {
            Log.log("OngoingNotificationController.start()");
        }
        if (AppContext.fatalError != null) {
            return;
        }
        if (this.weatherContext != null) {
            throw new RuntimeException("OngoingNotificationController already started");
        }
        this.weatherContext = new NotificationMomentHolder();
        LocationController location = this.weatherContext.getLocation();
        WeatherLoadManager updater = location.updater;
        CurrentWeatherCache weatherCache = updater.weatherCache;
        ForecastWeather forecastCache = updater.forecastCache;
        MomentModel momentModel = this.weatherContext.getMomentModel();
        IntentFilter intentFilter = new IntentFilter("yo.notification.ACTION_FORECAST_ITEM_SELECTED");
        intentFilter.addAction("yo.notification.UPDATE");
        intentFilter.addAction("android.app.action.APP_BLOCK_STATE_CHANGED");
        intentFilter.addAction("android.app.action.NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED");
        // Registered before the first notification is built, so block-state and selection
        // broadcasts are handled from here on.
        this.service.getApplicationContext().registerReceiver(this.intentReceiver, intentFilter);
        HostController.getInstance().screenOnActions.add(resetDelayListener);
        HostController.getInstance().screenOffActions.add(this.limitDelayListener);
        momentModel.getChangeEvent().add(weatherStateListener);

        location.selectLocation("#home");
        RemoteConfigController remoteConfig = HostController.getInstance().getSettingsStore();
        // Immediate current and forecast requests are made only on Lollipop and newer and only
        // when the schedule_downloads_when_foreground_service_2 flag is on.
        boolean updateWeatherNow = DeviceUtils.atLeastLollipop && remoteConfig.getFlag("schedule_downloads_when_foreground_service_2");
        // In test mode no requests are made and the caches are left as they were.
        if (!Log.testMode) {
            if (updateWeatherNow) {
                LocationManager2 rm = HostController.getInstance().getModel().getLocationManager();
                rm.requestWeatherNow(location.getCurrentLocationId(), "current");
                rm.requestWeatherNow(location.getCurrentLocationId(), "forecast");
            }
            boolean weatherCacheEnabled = true;
            boolean forecastCacheEnabled = false;
            // The current cache stays enabled unless background download is allowed and the
            // schedule flag is on; homeSettingsListener applies the same rule when the config
            // changes.
            if (!remoteConfig.isBackgroundDownloadForbidden() && remoteConfig.getFlag("schedule_downloads_when_foreground_service_2")) {
                weatherCacheEnabled = false;
            }
            WeatherUpdater weatherSource = weatherCache.getWeatherUpdater();
            // The current cache retries on refreshIntervals and the forecast below on
            // backoffIntervals.
            weatherSource.setRetryDelays(WeatherUpdater.refreshIntervals);
            weatherSource.cacheEnabled = true;
            weatherCache.setEnabled(weatherCacheEnabled);

            WeatherUpdater wu = forecastCache.getController();
            wu.cacheEnabled = true;
            wu.setRetryDelays(WeatherUpdater.backoffIntervals);
            if (weatherCacheEnabled && NotificationOptions.isForecastEnabled()) {
                forecastCacheEnabled = true;
            }
            forecastCache.setPaused(forecastCacheEnabled);
        }

        try {
            this.notification = updateNotification();
            if (OngoingNotificationService.debug) {
                Log.log("OngoingNotificationController, Before myService.startForeground()");
            }
            OngoingNotificationService ongoingNotificationService = this.service;
            // A build failure skips this call to startForeground, and the failure is reported.
            this.service.startForeground(getNotificationId(ongoingNotificationService), this.notification);
        } catch (NotificationBuildException e) {
            ErrorReporter.report(e);
        }
        // 300000 ms is five minutes, the delay before a non-live selection returns to live.
        this.refreshTimer = new PeriodicTimer(300000, 1);
        this.refreshTimer.onTick.add(resetToLiveListener);
        // Options and config listeners are added last, so they cannot fire before the first
        // notification is posted.
        Options.getRead().onChange.add(this.settingsListener);
        remoteConfig.configChanged.add(homeSettingsListener);
    }

    /**
     * Checked so that callers must handle it; updateNotificationSafely reports it, and start()
     * reports it too.
     */
    private class NotificationBuildException extends Exception {
    }
}
