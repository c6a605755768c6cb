/*
 * Decides at most once per day, in the home location's morning, whether rain, hail or a
 * thunderstorm is expected there today, and posts a notification if so. start registers listeners
 * for TV status, options and location, and updateControllerState then schedules a daily alarm and
 * a screen-on receiver while the feature is enabled. Alarm and screen-on triggers pass through the
 * gates in startRainCheck and then enqueue a unique network-bound work chain. checkForRain runs
 * findRain, shows and later cancels the notification, stores the check time and reschedules the
 * alarm. The stored last check time, started, checkRunning and testMode decide whether a trigger
 * leads to a check.
 */
package app.notification.rain;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.alarms.AlarmScheduler;
import app.alarms.NotificationChannels;
import app.backstack.MainIntents;
import core.AppContext;
import app.device.DeviceInfo;
import app.config2.Log2;
import app.colors.ThemeColors;
import app.config2.Analytics;
import app.config2.DebugFlags;
import app.config2.ErrorReporter;
import app.core.HostController;
import app.datetime.TimeUtils;
import app.i18n.Localization;
import app.location.LocationChange;
import app.location.LocationController;
import app.location.LocationInfo;
import app.location.LocationInfoCollection;
import app.location.LocationManager2;
import app.math.AppUtil;
import app.math.HexUtil;
import app.precipitation.Precipitation;
import app.settings2.GeneralOptions;
import app.settings2.NotificationOptions;
import rs.lib.mp.event.Signal;
import app.timeline.ForecastWeather;
import app.views.RemoteViewHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import weather.CurrentWeather;
import weather.ForecastInterval;

import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;

import yo.app.R;
import yo.lib.model.repository.Options;
import yo.notification.rain.CancelNotificationReceiver;
import yo.notification.rain.CheckAlarmReceiver;
import yo.notification.rain.NotificationWorker;
import yo.notification.rain.WeatherUpdateWorker;

public class RainNotificationController {
    private final Context context;
    /**
     * Created lazily by getWeatherSession and then reused for every weather lookup.
     */
    private LocationController locationController;
    private LocationManager2 location;
    /**
     * Set from outside through setCheckRunning; while it is true, startRainCheck does not enqueue
     * a new check.
     */
    private boolean checkRunning;
    private Handler handler;
    /**
     * Set by start and cleared by stop; the triggers, the rescheduling and updateControllerState
     * all require it.
     */
    private boolean started;
    /**
     * Set by startTest and cleared 5 s after a test notification. It bypasses the once-a-day rule
     * and silence hours, and it mutes the forecast listener, so a forecast change cannot cancel
     * the test notification.
     */
    private boolean testMode;
    private boolean silenceOverride;
    /**
     * The fixed home id seen at start; locationListener fills it in the first time a fixed home
     * appears.
     */
    private String lastLocation;

    public RainNotificationController(Context context) {
        this.context = context;
        optionsListener = (EventListener<Event>) this::onOptionsChanged;
        // A TV status of true stops a running controller, which tears down its alarm, work and
        // receiver.
        tvListener = new EventListener<Boolean>() {
            @Override
            public void onEvent(Boolean isTv) {
                Log2.debugFormat("RainNotificationController", "onTvStatusChange: %b, started=%b", isTv, started);
                if (isTv == null) {
                    return;
                }
                if (isTv && started) {
                    stop();
                }
            }
        };
        // Added to the weather session's forecast cache, so every forecast update re-runs the
        // search and may cancel a shown notification.
        forecastListener = new EventListener() {
            @Override
            public void onEvent(Object value) {
                Log2.debug("RainNotificationController", "onForecastChanged");
                if (!testMode) {
                    checkForecastChanged();
                }
            }
        };
        // Reacts only when a fixed home exists and the event reports that the home changed.
        locationListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                if (!hasLocation()) {
                    return;
                }
                if (!((LocationChange) ((ValueEvent) event).getValue()).homeChanged) {
                    return;
                }
                checkForecastChanged();
                // When start saw no fixed home, updateControllerState skipped the alarm because
                // hasLocation was false; the first home that appears schedules it here.
                if (lastLocation == null && location.getFixedHomeId() != null) {
                    lastLocation = location.getFixedHomeId();
                    rescheduleAutomaticCheck();
                }
            }
        };
        HostController.getInstance().getSettingsStore();
        this.location = HostController.getInstance().getModel().getLocationManager();
        new Signal<>();
        testMode = false;
        silenceOverride = false;
        // Used to clear testMode after a delay.
        handler = AppContext.getInstance().getHandler();

        if (DebugFlags.logEnabled);
    }

    /**
     * Due when the stored last check time falls on a different day of the year than now. A stored
     * 0, meaning no check has run yet, returns false. Example: a last check on day 100 and now on
     * day 101 gives true.
     */
    public boolean isRainCheckDue() {
        if (testMode) {
            return true;
        }
        long lastCheckTime = GeneralOptions.getLongOption("last_rain_check_gmt", 0);
        if (lastCheckTime == 0) {
            return false;
        } else {
            return TimeUtils.dayOfYear(System.currentTimeMillis()) != TimeUtils.dayOfYear(lastCheckTime);
        }
    }

    public boolean isTestMode() {
        return testMode;
    }

    /**
     * Entry point for the daily alarm; assertNotTv only reports and does not stop the call.
     */
    public void onAutomaticCheckAlarm() {
        Log2.debug("RainNotificationController", "onAutomaticCheckAlarm:");
        assertNotTv();
        if (started) {
            startRainCheck("auto");
        }
    }

    public void rescheduleAutomaticCheck() {
        assertNotTv();
        if (NotificationOptions.isRainNotificationEnabled() && started) {
            scheduleAutomaticCheck();
        }
    }

    public boolean isCheckRunning() {
        return checkRunning;
    }

    public void setCheckRunning(boolean isRunning) {
        checkRunning = isRunning;
    }

    /**
     * Throws IllegalStateException on a TV. lastLocation is read before the location listener is
     * added, and updateControllerState runs last so that the alarm and screen receiver follow the
     * current options.
     */
    public void start() {
        Log2.debug("RainNotificationController", "start");
        started = true;
        if (DeviceInfo.isTv) {
            throw new IllegalStateException();
        }
        DeviceInfo.tvStatus.add(tvListener);
        Options.getRead().onChange.add(optionsListener);
        lastLocation = location.getFixedHomeId();
        location.onChange.add(locationListener);
        updateControllerState();
    }

    /**
     * Because started is false, updateControllerState always cancels the notification, and it also
     * cancels the alarm and pending work when the screen receiver was registered.
     */
    public void stop() {
        Log2.debug("RainNotificationController", "stop");
        started = false;
        DeviceInfo.tvStatus.remove(tvListener);
        Options.getRead().onChange.removeListener(optionsListener);
        location.onChange.remove(locationListener);
        updateControllerState();
    }

    /**
     * Throws Error unless started, and does nothing unless the debug test flag is on. It points
     * the session at the real home id, then replaces any pending work with a check 1 s later,
     * skipping the gates in startRainCheck.
     */
    public void startTest() {
        if (!started) {
            throw new Error("Controller NOT started");
        }
        if (!DebugFlags.testEnabled) {
            return;
        }
        String homeId = location.getHomeId();
        getWeatherSession().selectLocation(homeId);
        testMode = true;
        WeatherUpdateWorker.cancelWork(context);
        enqueueRainCheck(1000, "test");
    }

    /**
     * The notification is shown only when findRain set a first candidate; finishRainCheck runs
     * either way, so a check with no rain still counts as today's check.
     */
    public void checkForRain() {
        Log2.debug("RainNotificationController", "checkForRain");
        long currentTime = System.currentTimeMillis();
        RainCandidates rainCandidates = findRain();
        Log2.info("RainNotificationController", "checkForRain: find rain finished in %d ms", System.currentTimeMillis() - currentTime);
        // In test mode, the error that findRain sets when nothing is found is shown as a toast.
        if (testMode && rainCandidates.error != null) {
            Toast.makeText(context, rainCandidates.error.getMessage(), Toast.LENGTH_LONG).show();
        }
        if (rainCandidates != null && rainCandidates.getFirst() != null) {
            showNotification(rainCandidates);
            scheduleNotificationCancel();
            if (testMode) {
                // Puts the session back on the "#home" alias that getWeatherSession selects.
                getWeatherSession().selectLocation("#home");
                handler.postDelayed(this::resetTestMode, 5000);
            }
        } else {
            Log2.debug("RainNotificationController", "checkForRain: no rain found");
        }
        finishRainCheck();
    }

    /**
     * Can only cancel a notification, never show one; it does nothing without a fixed home.
     */
    public void checkForecastChanged() {
        Log2.debug("RainNotificationController", "checkForecastChanged");
        if (!hasLocation()) {
            return;
        }
        AppUtil.flushQueue();
        RainCandidates rainCandidates = findRain();
        if (rainCandidates != null && rainCandidates.getFirst() == null) {
            Log2.debug("RainNotificationController", "checkForecastChanged: no rain found");
            cancelNotification();
        }
    }

    // Rain checks are only allowed in the morning, from 6:00 until 12:00
    public boolean isSilenceHours() {
        // Test mode and the override turn silence off.
        if (testMode || silenceOverride) {
            return false;
        }
        // Uses the home location's local hour: 11 allows a check, 12 returns silence.
        long hoursOfDay = TimeUtils.hourOfDay(getCurrentGmt());
        return hoursOfDay < 6 || hoursOfDay >= 12;
    }

    /**
     * The session is built once, so "#home" is selected and forecastListener is added only on the
     * first call.
     */
    public LocationController getWeatherSession() {
        AppUtil.flushQueue();
        if (locationController == null) {
            locationController = new LocationController(location, "rainNotification");
            locationController.selectLocation("#home");
            locationController.updater.forecastCache.changeEvent.add(forecastListener);
        }
        return locationController;
    }

    /**
     * KEEP leaves any pending or running "rain_check" chain in place and drops the new request.
     * The update worker waits for a network connection and backs off exponentially from 5 minutes,
     * and NotificationWorker runs only after it succeeds. delay is in milliseconds; the log shows
     * seconds, so 1000 logs 1.
     */
    public void enqueueRainCheck(long delay, String reason) {
        Log2.debugFormat("RainNotificationController", "enqueue: after %d sec", delay/1000);
        WorkManager workManager = WorkManager.getInstance(context);
                Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
                Data data = new Data.Builder()
                .putString("reason", reason)
                .build();
                OneTimeWorkRequest updateRequest = (OneTimeWorkRequest) new OneTimeWorkRequest.Builder(WeatherUpdateWorker.class)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .setInputData(data)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .build();
        workManager.beginUniqueWork("rain_check", ExistingWorkPolicy.KEEP, updateRequest)
                .then(new OneTimeWorkRequest.Builder(NotificationWorker.class)
                        .build())
        .enqueue();
    }

    /**
     * Starts with the first candidate's title, then appends ". " and a name for each other
     * non-null candidate that is not the same object as the first. Index 1 is also skipped when
     * the first candidate is the same object as index 3. Example: first and index 1 are rain
     * interval R and index 2 is hail interval H, giving "Rain expected. Hail".
     */
    private String buildMessage(RainCandidates rainCandidates) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(conditionTitle(rainCandidates.getFirst()));
        int i = 0;
        while (true) {
            CurrentWeather[] currentWeatherArr = rainCandidates.candidates;
            if (i < currentWeatherArr.length) {
                CurrentWeather currentWeather = currentWeatherArr[i];
                if (currentWeather != null && currentWeather != rainCandidates.getFirst() && (i != 1 || rainCandidates.getFirst() != rainCandidates.getLast())) {
                    stringBuilder.append(". ").append(conditionName(currentWeather));
                }
                i++;
            } else {
                return stringBuilder.toString();
            }
        }
    }

    /**
     * Checks thunderstorm, then hail, then rain, the same priority as rainType.
     */
    private String conditionTitle(CurrentWeather currentWeather) {
        if (currentWeather.sky.thunderstorm.isThunderstorm()) {
            return Localization.translate("Thunderstorm expected");
        }
        if (currentWeather.sky.precipitation.isHail()) {
            return Localization.translate("Hail expected");
        }
        return Localization.translate("Rain expected");
    }

    private String timeOfDayLabel(long time) {
        int timeSlot = RainCandidates.timeSlot(time);
        return timeSlot == 0 ? Localization.translate("In the morning") :
               timeSlot == 1 ? Localization.translate("During the daytime") :
               timeSlot == 2 ? Localization.translate("In the evening") :
               Localization.translate("At night");
    }

    private String conditionName(CurrentWeather currentWeather) {
        if (currentWeather.sky.thunderstorm.isThunderstorm()) {
            return Localization.translate("Thunderstorm");
        }
        if (currentWeather.sky.precipitation.isHail()) {
            return Localization.translate("Hail");
        }
        return Localization.translate("Rain");
    }

    /**
     * Only a fixed home id counts; checks and the alarm wait until one exists.
     */
    private boolean hasLocation() {
        return location.getFixedHomeId() != null;
    }

    private void resetTestMode() {
        testMode = false;
    }

    private void onOptionsChanged(Event event) {
        updateControllerState();
    }

    private void onScreenOn() {
        Log2.debug("RainNotificationController", "onScreenOn:");
        startRainCheck("screenOn");
    }

    /**
     * The gates run in order: started, fixed home, first run ever, already checked today, silence
     * hours, already running. The first ever call only stores now as the last check time, so the
     * first real check happens on a later day. Example: last check yesterday, now 7:30 local and
     * nothing running gives a check 1 s later; at 13:00 local it is refused as silence hours.
     */
    private void startRainCheck(String reason) {
        Log2.debugFormat("RainNotificationController", "onStartRainCheck: %s", reason);
        assertNotTv();
        if (!started) {
            return;
        }
        if (!hasLocation()) {
            return;
        }
        boolean rainCheckDue = isRainCheckDue();
        if (GeneralOptions.getLongOption("last_rain_check_gmt", 0) == 0) {
            GeneralOptions.putLongOption("last_rain_check_gmt", System.currentTimeMillis());
        } else if (!rainCheckDue) {
            Log2.info("RainNotificationController", "onStartRainCheck: rain check already performed today");
        } else if (isSilenceHours()) {
            Log2.info("RainNotificationController", "Rain checks NOT allowed during silence hours");
        } else if (checkRunning) {
            Log2.info("RainNotificationController", "onStartRainCheck: already running");
        } else {
            // Cancels pending update work first so that the KEEP policy does not drop this
            // request.
            WeatherUpdateWorker.cancelWork(context);
            enqueueRainCheck(1000L, reason);
        }
    }

    /**
     * The stored receiver doubles as the marker that updateControllerState uses for the active
     * state.
     */
    private void registerScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onScreenOn();
            }
        };
        context.registerReceiver(screenReceiver, intentFilter);
    }

    /**
     * Only reports the problem; the caller keeps running.
     */
    private void assertNotTv() {
        if (DeviceInfo.isTv) {
            ErrorReporter.instance.report(new IllegalStateException("Rain notification NOT allowed on TV"));
        }
    }

    /**
     * The time is picked in home-local time. If a check is due and it is before noon: after 9:00
     * the check runs in 10 s, and before 9:00 it runs at 9:00 plus a random 0 to 2 hours.
     * Otherwise it runs tomorrow at 9:00 plus 0 to 2 hours. Example: due at 7:00, a random 45 min
     * gives 9:45, a delay of 2 h 45 min.
     */
    private void scheduleAutomaticCheck() {
        long currentGmt = getCurrentGmt();
        long hoursOfDay = TimeUtils.hourOfDay(currentGmt);
        long checkTime = isRainCheckDue() && hoursOfDay < 12 ? hoursOfDay >= 9 ? currentGmt + 10000 : TimeUtils.atHourOfDay(currentGmt, 9.0f) + ((long) (Math.random() * 2.0d * 3600000.0d)) : TimeUtils.atHourOfDay(currentGmt + TimeUtils.DAY_MS, 9.0f) + ((long) (Math.random() * 2.0d * 3600000.0d));
        long delay = checkTime - currentGmt;
        // Adds the local delay to the system clock, because checkTime is in local time, not epoch
        // time.
        long alarmTime = System.currentTimeMillis() + delay;
        Log2.info("RainNotificationController", "scheduleAutomaticCheck: %s", String.format("now=%s, checkAt=%s, alarmGmt=%s", TimeUtils.formatTime(currentGmt), TimeUtils.formatTime(checkTime), TimeUtils.formatTime(alarmTime)));
        PendingIntent checkAlarmIntent = checkAlarmIntent(context);
        AlarmScheduler.schedule(context, alarmTime, checkAlarmIntent);
    }

    /**
     * The same intent and request code each time yield the same PendingIntent, so a new schedule
     * replaces the old one and cancelAutomaticAlarm can match it.
     */
    private static PendingIntent checkAlarmIntent(Context context) {
        Intent intent = new Intent(context, CheckAlarmReceiver.class);
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 40, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Cancels through a broadcast to the cancel receiver instead of calling NotificationManager
     * directly.
     */
    private void cancelNotification() {
        Log2.info("RainNotificationController", "cancelNotification");
        Intent intent = new Intent(context, CancelNotificationReceiver.class);
        intent.setAction("cancel");
        context.sendBroadcast(intent);
    }

    private void cancelAutomaticAlarm() {
        PendingIntent checkAlarmIntent = checkAlarmIntent(context);
        ((AlarmManager) context.getSystemService("alarm")).cancel(checkAlarmIntent);
    }

    /**
     * Runs only before local noon. It converts local noon to epoch time by subtracting the offset:
     * with an offset of +2, local 12:00 becomes 10:00 UTC. RTC does not wake the device.
     */
    private void scheduleNotificationCancel() {
        if (TimeUtils.hourOfDay(getCurrentGmt()) < 12) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
            Intent intent = new Intent(context, CancelNotificationReceiver.class);
            PendingIntent broadcast = PendingIntent.getBroadcast(context, 35, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            long addHours = TimeUtils.addHours(getDailyCheckTime(), -getLocationForecast().getTimeOffsetHours());
            if (DebugFlags.logEnabled) {
                Log2.debug("RainNotificationController", "scheduleNotificationCancel: after " + TimeUtils.formatDuration(addHours - System.currentTimeMillis()));
            }
            alarmManager.set(AlarmManager.RTC, addHours, broadcast);
        }
    }

    /**
     * The null check makes repeated calls harmless.
     */
    private void unregisterScreenReceiver() {
        if (screenReceiver == null) {
            return;
        }
        context.unregisterReceiver(screenReceiver);
        screenReceiver = null;
    }

    /**
     * A registered screen receiver means setup is already done, so repeated calls while enabled do
     * nothing. Without a fixed home the receiver is still registered but the alarm waits for
     * locationListener. When disabled, the notification is always cancelled, but the alarm, work
     * and receiver are torn down only if setup had happened.
     */
    private void updateControllerState() {
        boolean isRainNotificationEnabled = NotificationOptions.isRainNotificationEnabled();
        Log2.debugFormat("RainNotificationController", "updateControllerState: enabled=%b, started=%b", isRainNotificationEnabled, started);
        if (isRainNotificationEnabled && started) {
            if (screenReceiver != null) {
                return;
            }
            if (hasLocation()) {
                rescheduleAutomaticCheck();
            }
            registerScreenReceiver();
            return;
        }
        cancelNotification();
        if (screenReceiver == null) {
            return;
        }
        cancelAutomaticAlarm();
        WeatherUpdateWorker.cancelWork(context);
        unregisterScreenReceiver();
    }

    /**
     * An empty slot takes the interval, and one with unknown probability always replaces the slot.
     * A known probability replaces only a known, strictly lower one and never an unknown one.
     * Example: current 0.4 and new 0.6 replaces it; a new 0.4 keeps the earlier interval.
     */
    private void keepBestCandidate(RainCandidates rainCandidates, int typeIndex, CurrentWeather currentWeather) {
        float probability = currentWeather.sky.precipitation.getProbability();
        CurrentWeather currentCandidate = rainCandidates.candidates[typeIndex];
        if (currentCandidate == null) {
            rainCandidates.candidates[typeIndex] = currentWeather;
            return;
        }
        float currentProbability = currentCandidate.sky.precipitation.getProbability();
        if (!Float.isNaN(probability)) {
            if (Float.isNaN(currentProbability) || probability <= currentProbability) {
                return;
            }
            rainCandidates.candidates[typeIndex] = currentWeather;
            return;
        }
        rainCandidates.candidates[typeIndex] = currentWeather;
    }

    /**
     * Without forecast intervals, the current-weather result is returned as is, with no error set.
     */
    private RainCandidates findRain() {
        RainCandidates currentCandidates = findCurrentRain();
        if (!getWeatherSession().updater.forecastCache.hasIntervals()) {
            return currentCandidates;
        }
        RainCandidates forecastCandidates = findRainForecast();
        if (currentCandidates.getFirst() != null) {
            // Always 1 to 3, because findCurrentRain sets a first candidate only for rain, hail or
            // a thunderstorm.
            int rainType = RainCandidates.rainType(currentCandidates.getFirst());
            float forecastProbability;
            CurrentWeather forecastCandidate = forecastCandidates.candidates[rainType];
            float currentProbability = currentCandidates.getFirst().sky.precipitation.getProbability();
            if (forecastCandidate == null) {
                forecastProbability = Float.NaN;
            } else {
                forecastProbability = forecastCandidate.sky.precipitation.getProbability();
            }
            // Current weather wins when either probability is unknown or the forecast's is lower.
            // Example: current rain 0.8 against a forecast rain of 0.5 makes the current sample
            // first and the rain entry.
            if (Float.isNaN(currentProbability) || Float.isNaN(forecastProbability) || forecastProbability < currentProbability) {
                forecastCandidates.setFirst(currentCandidates.getFirst());
                forecastCandidates.candidates[rainType] = currentCandidates.getFirst();
            }
            // With no morning slot time, all slot times are cleared, so showNotification names no
            // time of day.
            if (forecastCandidates.times[0] == 0) {
                forecastCandidates.clearTimes();
            }
        }
        if (forecastCandidates.getFirst() == null) {
            forecastCandidates.error = new RsError("error", "rain not found");
        }
        return forecastCandidates;
    }

    private RainCandidates findCurrentRain() {
        RainCandidates candidates = new RainCandidates();
        CurrentWeather currentWeather = getWeatherSession().updater.weatherCache.getWeatherSource();
        Precipitation precipitation = currentWeather.sky.precipitation;
        if (!currentWeather.hasWeather) {
            return candidates;
        }
        if (precipitation.isRain() || precipitation.isHail() || currentWeather.sky.thunderstorm.isThunderstorm()) {
            candidates.setFirst(currentWeather);
        }
        return candidates;
    }

    /**
     * Scans from the interval covering now (or index 0) up to, but not including, the interval at
     * 23:59 local today converted to epoch time; a lookup result of -1 there means no iterations.
     * Intervals with a rain type and a probability of at least 0.2, or an unknown one, update
     * their type slot and slot 0, and record their local start in their time slot, so later
     * intervals overwrite earlier ones. Example: 0.15 is skipped.
     */
    private RainCandidates findRainForecast() {
        RainCandidates candidates = new RainCandidates();
        ForecastWeather forecast = getWeatherSession().updater.forecastCache;
        List<ForecastInterval> intervals = forecast.getIntervals();
        long currentTime = TimeUtils.currentTime();
        float timeOffsetHours = getLocationForecast().getTimeOffsetHours();
        int indexAtTime = forecast.getIndexAt(currentTime);
        if (indexAtTime == -1) {
            indexAtTime = 0;
        }
        int indexAtTime2 = forecast.getIndexAt(TimeUtils.addHours(TimeUtils.atHourOfDay(getCurrentGmt(), 23.99f), -timeOffsetHours));
        for (int i = indexAtTime; i < indexAtTime2; i++) {
            ForecastInterval forecastInterval = intervals.get(i);
            CurrentWeather interval = forecastInterval.getWeather();
            int rainType = RainCandidates.rainType(interval);
            if (rainType != -1) {
                float probability = interval.sky.precipitation.getProbability();
                if (Float.isNaN(probability) || probability >= 0.2f) {
                    keepBestCandidate(candidates, rainType, interval);
                    keepBestCandidate(candidates, 0, interval);
                    long intervalTime = TimeUtils.toLocalTime(forecastInterval.getStart(), getLocationForecast().getTimeOffsetHours());
                    int timeSlot = RainCandidates.timeSlot(intervalTime);
                    candidates.times[timeSlot] = intervalTime;
                }
            }
        }
        return candidates;
    }

    /**
     * Local noon today, 12 hours after local midnight.
     */
    private long getDailyCheckTime() {
        return TimeUtils.startOfDay(getCurrentGmt()) + 43200000;
    }

    /**
     * The picker's number is appended to a drawable name that is resolved at runtime;
     * getIdentifier returns 0 when no drawable has that name.
     */
    private int getIconResource(CurrentWeather currentWeather) {
        String iconName;
        int pickForDayTime = HostController.getInstance().getModel().getIconPicker().pickForDayTime(currentWeather, false);
        if (pickForDayTime != -1) {
            iconName = "weather_icons_color_large_" + HexUtil.padTwoDigits(pickForDayTime);
        } else {
            iconName = "ic_yowindow";
        }
        Context context = this.context;
        return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
    }

    /**
     * The home location's current local time.
     */
    private final long getCurrentGmt() {
        return TimeUtils.getLocalNow(getLocationForecast().getTimeOffsetHours());
    }

    private final LocationInfo getLocationForecast() {
        return LocationInfoCollection.getByIdOrThrow(location.getHomeLocationId());
    }

    /**
     * Stores system time, which isRainCheckDue compares by day of year. The reschedule then finds
     * no check due and moves the alarm to tomorrow's 9:00 to 11:00 window.
     */
    private void finishRainCheck() {
        Log2.info("RainNotificationController", "doAfterRainCheckFinished");
        GeneralOptions.putLongOption("last_rain_check_gmt", System.currentTimeMillis());
        rescheduleAutomaticCheck();
    }

    /**
     * The bottom line joins the time-of-day label, the chance and the home name with ". ".
     */
    private void showNotification(RainCandidates rainCandidates) {
        Log2.debug("RainNotificationController", "showNotification");
        String top = buildMessage(rainCandidates);
        StringBuilder bottom = new StringBuilder();
        // Mention the time of day only when one later time slot has rain
        int index = 1;
        int slot = -1;
        long[] times;
        // Scans slots 1 to 3 only. Exactly one filled slot gives its label, and a second filled
        // slot clears the choice. Example: times {t0, 0, t2, 0} gives slot 2, "In the evening".
        while (true) {
            times = rainCandidates.times;
            if (index >= times.length) {
                break;
            }
            if (times[index] != 0L) {
                if (slot == -1) {
                    slot = index;
                } else {
                    slot = -1;
                    break;
                }
            }
            index++;
        }
        if (slot != -1) {
            bottom.append(timeOfDayLabel(times[slot]));
        }
        CurrentWeather first = rainCandidates.getFirst();
        float probability = first.sky.precipitation.getProbability();
        if (!Float.isNaN(probability)) {
            // Example: 0.675 rounds to 68, giving "Chance 68%".
            int round = Math.round(probability * 100.0F);
            Log2.info("RainNotificationController", "showNotification: prob=%d", round);
            if (bottom.length() > 0) {
                bottom.append(". ");
            }
            bottom.append(Localization.format("Chance {0}%", Integer.toString(round)));
        }
        if (bottom.length() > 0) {
            bottom.append(". ");
        }
        postNotification(top, bottom.append(getLocationForecast().getName()).toString(), getIconResource(first));
    }

    /**
     * Builds a custom layout and applies theme colors only where the theme defines them; the
     * bottom text uses the theme's shadow color. The channel is ensured before posting, and the
     * fixed id means each post replaces the previous rain notification.
     */
    private void postNotification(String top, String bottom, int icon) {
        Log2.debugFormat("RainNotificationController", "showNotification: %s, %s", top, bottom);
        Context context = AppContext.getInstance().getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "warnings");
        builder.setCategory("recommendation");
        builder.setVisibility(1);
        builder.setAutoCancel(true);
        NotificationChannels.ensureChannel(context, "warnings",
                Localization.translate("Umbrella reminder"),
                Localization.translate("Rain warning in the morning"),
                2
        );
        builder.setChannelId("warnings");
        builder.setSmallIcon(R.drawable.ic_umbrella_white600_48dp);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.rain_notification);
        ThemeColors colors = ThemeColors.forTheme(NotificationOptions.getTheme());
        if (colors.backgroundColor != null) {
            RemoteViewHelper.setBackgroundColor(remoteViews, R.id.background, colors.backgroundColor);
        }
        remoteViews.setImageViewResource(R.id.icon, R.drawable.umbrella_blue_fixed);
        remoteViews.setImageViewResource(R.id.weather_icon, icon);
        remoteViews.setTextViewText(R.id.top, top);
        if (colors.textColor != null) {
            remoteViews.setTextColor(R.id.top, colors.textColor);
        }
        Intent intent = MainIntents.createMainIntent(context);
        intent.addCategory("rain_notification");
        // Passes the home id so that the opened screen can show that location.
        intent.putExtra("locationId", location.getHomeLocationId());
        PendingIntent activity = PendingIntent.getActivity(context, 34, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(activity);
        if (!TextUtils.isEmpty(bottom)) {
            remoteViews.setTextViewText(R.id.bottom, bottom);
            if (colors.shadowColor != null) {
                remoteViews.setTextColor(R.id.bottom, colors.shadowColor);
            }
        }
        builder.setContent(remoteViews);
        builder.setContentTitle(top);
        builder.setContentText(bottom);
        notificationManager.notify(32, builder.build());
        Analytics.logEvent("morning_rain_notification", null);
    }

    /**
     * Non-null only between registerScreenReceiver and unregisterScreenReceiver.
     */
    private BroadcastReceiver screenReceiver;
    /**
     * Listeners are kept in fields so that stop removes the same instances that start added.
     */
    private EventListener locationListener;
    private EventListener<Boolean> tvListener;
    private EventListener forecastListener;
    private EventListener optionsListener;
}
