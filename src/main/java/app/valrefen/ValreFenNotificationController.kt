/*
 * Runs a once-a-day check that compares tomorrow's forecast temperatures at the home location with
 * those one day earlier, and posts a high-priority notification when the change reaches a
 * threshold. start() registers listeners, seeds the last-check preference and calls
 * updateEnabledState, which schedules an alarm through AlarmScheduler. onAlarm enqueues a
 * network-bound weather update chained to NotificationWorker, and performValreFenCheck does the
 * comparison. The flags started, enabled and checkInProgress and the "lastValreFenCheckGmt"
 * preference are shared by scheduling, gating and the check. start must come first: the scheduling
 * paths return early while not started, and enqueueCheckWork and requestLeapCheck throw.
 */
package app.valrefen

import app.alarms.AlarmScheduler
import app.alarms.NotificationChannels
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.backstack.MainIntents
import app.colors.ThemeColors
import app.config2.Analytics
import app.config2.DebugFlags
import app.config2.ErrorReporter
import app.core.HostController
import app.datetime.TimeUtils
import app.device2.Assertions
import app.i18n.Localization
import app.location.LocationController
import app.location.LandscapeItem
import app.location.LocationInfo
import app.location.LocationInfoCollection
import app.location.LocationManager2
import core.AppContext
import app.device.DeviceInfo
import app.config2.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.ValueEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.fromLambda
import app.settings2.GeneralOptions
import app.settings2.NotificationOptions
import app.views.RemoteViewHelper
import weather.ForecastInterval
import yo.app.R
import yo.lib.model.repository.Options
import yo.notification.valrefen.CancelNotificationReceiver
import yo.notification.valrefen.CheckAlarmReceiver
import yo.notification.valrefen.NotificationWorker
import yo.notification.valrefen.WeatherUpdateWorker
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt

class ValreFenNotificationController(myContext: Context) {
    /**
     * Set by start and cleared by stop. While false, scheduling and alarm handling do nothing and
     * isLeapCheckAllowed returns false.
     */
    private var started: Boolean = false
    private val context: Context
    private val locationStore: LocationManager2
    private val handler: Handler
    /**
     * Set only by requestLeapCheck. While true, isLeapCheckAllowed returns true at once, silence
     * hours are ignored, the threshold drops to 1 and a shown notification does not record the
     * check time.
     */
    private var checkInProgress: Boolean = false
    /**
     * The enabled state last acted on; updateEnabledState compares the option against it so that
     * enable or disable runs only on a real change.
     */
    private var enabled: Boolean = false
    /**
     * When true, wasCheckedToday and isInSilenceHours return false and initLastCheckTime does not
     * seed the preference.
     */
    private var paused: Boolean = false
    /**
     * Fixed home id captured by start; onLocationManagerChange uses its null-to-set transition to
     * detect a home that has just become fixed.
     */
    private var homeLocation: String? = null

    /**
     * Logging flag captured at construction.
     */
    private var isLoggingEnabled: Boolean
    /**
     * Created on the first getLocationInfo call, with "#home" selected once at creation;
     * requestLeapCheck and performValreFenCheck change the selection later.
     */
    private val locationInfoLazy = lazy {
        val locationInfo = LocationController(locationStore, "temperatureNotification")
        locationInfo.selectLocation("#home")
        locationInfo
    }
    // Options dispatch their change with a null event.
    private val locationChangeEvent = EventListener<Event> {
        // Re-reads the option on every options change; nothing happens unless the value differs
        // from enabled.
        updateEnabledState()
    }

    init {
        context = myContext

        locationStore = HostController.getInstance().getModel().getLocationManager()
        handler = AppContext.getInstance().getHandler()

        isLoggingEnabled = DebugFlags.loggingEnabled
    }


    /**
     * Only reports the error and does not throw, so every caller goes on running on a TV.
     */
    private fun ensureNotTv() {
        if (DeviceInfo.isTv) {
            val error = IllegalStateException("Leap notification NOT allowed on TV")
            ErrorReporter.logEntry.report(error)
        }
    }

    /**
     * Schedules an alarm that cancels the notification one hour after the next local day starts.
     */
    private fun scheduleNotificationCancel() {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, CancelNotificationReceiver::class.java)
        // Request code 38 keeps this alarm apart from the content intent (37) and the check alarm
        // (41), so a later call replaces only the earlier cancel alarm.
        val pendingIntent = PendingIntent.getBroadcast(context, 38, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        // Takes the next local midnight of the home location; e.g. local now 14:20 on day D gives
        // D+1 00:00, plus one hour is 01:00 local, which toGmt converts with the home offset.
        val tomorrow = TimeUtils.startOfDay(getUtcOffset() + TimeUtils.DAY_MS)
        val notificationCheckTime: Long =
            TimeUtils.toGmt(value = tomorrow + TimeUtils.HOUR_MS, offsetHours = getHomeLocationInfo().getTimeOffsetHours())
        if (DebugFlags.loggingEnabled) {
            val duration = TimeUtils.formatDuration(notificationCheckTime - System.currentTimeMillis())
            Log2.debug(TAG, "scheduleNotificationCancel: after $duration")
        }
        // RTC does not wake the device; the receiver runs when the device is next awake after that
        // time.
        am.set(AlarmManager.RTC, notificationCheckTime, pendingIntent)
    }

    /**
     * Shows the notification about the temperature leap.
     */
    private fun showLeapNotification(notificationInfo: ValreFenInfo) {
        Log2.debug(TAG, "showLeapNotification: $notificationInfo")
        // The channel must exist before notify, because on Android 8 and later a notification
        // posted to a missing channel is not shown.
        NotificationChannels.ensureChannel(
            context,
            "temperature_notification",
            Localization.translate("Sudden warming or cooling"),
            null,
            4
        )
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(context, "temperature_notification")
        builder.setAutoCancel(true)
        builder.setChannelId("temperature_notification")
        builder.setTicker(notificationInfo.ticker)
        val views = RemoteViews(context.packageName, R.layout.temperature_leap_notification)
        // Throws if the options return no theme.
        val theme: String = NotificationOptions.getTheme()!!
        val colors = ThemeColors.forTheme(theme)
        val backgroundColor = colors.backgroundColor
        // When the theme gives no color, the layout's own background and text colors stay.
        if (backgroundColor != null) {
            RemoteViewHelper.setBackgroundColor(remoteView = views, viewId = R.id.background, color = backgroundColor)
        }
        views.setImageViewResource(R.id.icon, notificationInfo.iconResId)
        RemoteViewHelper.setColorFilter(views, R.id.icon, notificationInfo.iconColor)
        views.setTextViewText(R.id.top, notificationInfo.title)
        val textColor1 = colors.textColor
        if (textColor1 != null) {
            views.setTextColor(R.id.top, textColor1)
        }
        // The tap opens the main screen with the home location id and the leap time as extras;
        // FLAG_UPDATE_CURRENT puts new extras into the existing pending intent.
        val intent: Intent = MainIntents.createMainIntent(context)
        intent.addCategory("temperature_leap_notification")
        intent.putExtra("locationId", locationStore.getHomeLocationId())
        intent.putExtra("time", notificationInfo.time)
        val pendingIntent =
            PendingIntent.getActivity(context, 37, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.setContentIntent(pendingIntent)
        views.setTextViewText(R.id.bottom, notificationInfo.message)
        val textColor2 = colors.shadowColor
        if (textColor2 != null) {
            views.setTextColor(R.id.bottom, textColor2)
        }
        builder.setCategory("recommendation")
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setContentTitle(notificationInfo.title)
        builder.setContentText(notificationInfo.message)
        builder.setContent(views)
        val notification = builder.build()
        // Id 33 is also the one cancelNotification removes, and a newer leap notification replaces
        // an older one.
        notificationManager.notify(33, notification)
        Analytics.logEvent(name = "temperature_leap_notification", params = null)
    }

    /**
     * Enqueues a weather update followed by the notification work
     */
    private fun enqueueCheckWork() {
        check(started) { "Check failed." }
        val delay = 1000L
        Log2.debugFormat(TAG, "enqueue: after %d sec", delay / 1000)
        val workManager: WorkManager = WorkManager.getInstance(context)
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val input = Data.Builder().putString("reason", "valreFenCheck").build()
        // The weather update waits for a network connection and retries with exponential backoff
        // starting at five minutes.
        val weatherUpdateRequest = OneTimeWorkRequest.Builder(WeatherUpdateWorker::class.java)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setConstraints(constraints)
            .setInputData(input)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5.toLong(), TimeUnit.MINUTES)
            .build()
        val notificationRequest = OneTimeWorkRequest.Builder(NotificationWorker::class.java).build()

        // With KEEP, a chain already pending or running under this name makes this request a
        // no-op; requestLeapCheck cancels the chain first for that reason. NotificationWorker runs
        // only after the weather update succeeds.
        workManager
            .beginUniqueWork("temperature_change_check", ExistingWorkPolicy.KEEP, weatherUpdateRequest)
            .then(notificationRequest)
            .enqueue()
    }

    private fun updateEnabledState() {
        val change = NotificationOptions.isValreFenNotificationEnabled()
        if (enabled != change) {
            if (!change) {
                onControllerDisabled()
            } else {
                onControllerEnabled()
            }
        }
    }

    private fun validateNextCheckTime(nextCheck: Long) {
        val lastTime: Long = GeneralOptions.getLongOption("lastValreFenCheckGmt", 0)
        // The next alarm must fall on a different day number than the last recorded check; e.g. a
        // check recorded today at 13:40 and an alarm tomorrow at 13:xx differ by one day and pass.
        val isValid = TimeUtils.dayNumber(lastTime) != TimeUtils.dayNumber(nextCheck)
        Assertions.assertTrue(isValid, "Invalid next check time")
        // The report carries both times formatted in home local time; the method does not change
        // the scheduled alarm.
        if (!isValid) {
            val logEntry = ErrorReporter.logEntry
            logEntry.setExtra("last_check_at", formatTime(lastTime))
            logEntry.setExtra("next_check_at", formatTime(nextCheck))
            val error = Exception("Invalid next check time")
            logEntry.report(error)
        }
        // A last check on a later day than the next alarm means the device clock went backwards,
        // which is only logged.
        if (TimeUtils.dayNumber(lastTime) > TimeUtils.dayNumber(nextCheck)) {
            Log2.debug(TAG, "validateNextCheckTimeGmt: seems that user changed the time on device")
        }
    }

    /**
     * Records the check time in preferences and schedules the next check using [scheduleNextCheck]
     */
    private fun recordCheckAndReschedule() {
        // Recording first makes wasCheckedToday true, so computeNextCheckAlarmTime picks
        // tomorrow's window.
        GeneralOptions.putLongOption("lastValreFenCheckGmt", System.currentTimeMillis())
        scheduleNextCheck()
    }

    /**
     * Finds the largest temperature change between tomorrow's forecast intervals (06:00 to 23:59 local)
     * and the intervals a day earlier.
     */
    private fun findValreFen(): ValreFen? {
        // With no current location info there is no offset, so no leap is reported.
        val timeOffset = getLocationInfo().getCurrentInfo()?.getTimeOffsetHours() ?: return null
        var leap: ValreFen? = null
        val tomorrow = TimeUtils.dayStartLocalTime(timeOffset) + TimeUtils.DAY_MS
        // 06:00 local on the next day, the start of the compared range.
        val tomorrowStart = TimeUtils.atHourOfDay(tomorrowLocalTime = tomorrow, hour = 6f)
        val tomorrowEnd = TimeUtils.atHourOfDay(tomorrowLocalTime = tomorrow, hour = 23.99f)
        val tomorrowStartGmt = TimeUtils.toGmt(value = tomorrowStart, offsetHours = timeOffset)
        val tomorrowEndTimeGmt = TimeUtils.toGmt(value = tomorrowEnd, offsetHours = timeOffset)
        val forecastWeather = getLocationInfo().updater.forecastCache
        // A start time not found in the cache (-1) is replaced by the first interval; an end of -1
        // gives the empty range 0..-1 and no leap.
        var i1 = forecastWeather.getIndexAt(tomorrowStartGmt)
        if (i1 == -1) {
            i1 = 0
        }
        val i2 = forecastWeather.getIndexAt(tomorrowEndTimeGmt)
        val intervals: List<ForecastInterval> = forecastWeather.intervals
        for (i in i1..i2) {
            val current = intervals[i]
            val currentTime: Long = current.start
            // Each interval is compared with the interval covering the same clock time a day
            // earlier; e.g. tomorrow 15:00 against today 15:00.
            val prevTime = currentTime - TimeUtils.DAY_MS
            val prev = forecastWeather.getIntervalAt(prevTime)
            // Intervals with no temperature on either side are skipped.
            val prevTemp = prev?.let { IntervalTemperatures.temperatureOf(it) } ?: continue
            val curTemp = IntervalTemperatures.temperatureOf(current) ?: continue
            // Replaces the candidate only when the new absolute difference is greater than the
            // stored delta, so on ties the earlier interval stays; differences 3, 5, 5 keep the
            // first 5.
            if (leap == null || !(abs(curTemp - prevTemp) <= leap.getTemperatureDelta())) {
                leap = ValreFen(time = currentTime, temperature = curTemp, previousTime = prevTime, previousTemperature = prevTemp)
            }
        }
        return leap
    }

    /**
     * The home location's current local time.
     */
    private fun getUtcOffset(): Long {
        return TimeUtils.getLocalNow(getHomeLocationInfo().getTimeOffsetHours())
    }

    /**
     * Throws when the home location id is not in the collection.
     */
    private fun getHomeLocationInfo(): LocationInfo {
        val id = locationStore.getHomeLocationId()
        return LocationInfoCollection.getByIdOrThrow(id)
    }

    /**
     * Generates next check time using current time, home location time offset
     * @return next check time GMT
     */
    private fun computeNextCheckAlarmTime(): Long {
        val offset = getUtcOffset()
        val hour = TimeUtils.hourOfDay(offset)
        val nextCheckTime: Long
        // A check is still due today only if none was recorded today and the local hour is before
        // 15.
        if (!wasCheckedToday() && hour < 15) {
            // Inside the 13 to 15 window the check runs ten seconds from now; before 13 it runs in
            // today's window.
            nextCheckTime = if (13L <= hour && hour < 15L) {
                offset + 10000 // soon
            } else {
                // 13:00 plus a random delay of up to two hours
                TimeUtils.startOfDay(offset) + 46800000L + (Math.random() * 7200000.0).toLong()
            }
        } else {
            // tomorrow at 13:00 plus a random delay of up to two hours
            nextCheckTime = TimeUtils.startOfDay(offset + TimeUtils.DAY_MS) + 46800000L + (Math.random() * 7200000.0).toLong()
        }
        // Turns the local target into wall-clock time by adding its distance from local now; e.g.
        // local now 10:00 and target 13:30 give an alarm 3.5 hours from now.
        val alarmTime = nextCheckTime - offset + System.currentTimeMillis()
        if (DebugFlags.verboseLogging) {
            Log2.debug(TAG, "getNextCheckAlarmTimeGmt: now=" + TimeUtils.formatDateTime(offset) + " nextCheckAt=" + TimeUtils.formatDateTime(
                nextCheckTime
            ) + ", alarmGmt=" + TimeUtils.formatDateTime(alarmTime))
        }
        return alarmTime
    }

    private fun formatTime(time: Long): String {
        val offset = getHomeLocationInfo().getTimeOffsetHours()
        val value: String? = TimeUtils.formatDateTime(value = TimeUtils.toLocal(value = time, offsetHours = offset))
        // "??" stands in when the formatter returns null.
        return value ?: "??"
    }

    private fun buildCheckAlarmIntent(context: Context): PendingIntent {
        val intent = Intent(context, CheckAlarmReceiver::class.java)
        intent.setPackage(context.packageName)
        // The same explicit intent and request code 41 are built for scheduling and for
        // cancelling, so cancelCheckAlarm matches the scheduled alarm.
        return PendingIntent.getBroadcast(context, 41, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun cancelNotification() {
        // Throws if the notification service is missing.
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        manager!!.cancel(33)
    }

    private fun cancelCheckAlarm() {
        val intent = buildCheckAlarmIntent(context)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(intent)
    }

    /**
     * Checks if the leap check was already done today
     */
    private fun wasCheckedToday(): Boolean {
        if (paused) return false
        val lastCheckTime: Long = GeneralOptions.getLongOption("lastValreFenCheckGmt", 0)
        val now = System.currentTimeMillis()
        // Because start seeds the preference with the current time when it is unset, the first day
        // after start counts as checked and the first check falls on the next day.
        return TimeUtils.dayNumber(lastCheckTime) == TimeUtils.dayNumber(now)
    }

    /**
     * Checks if home location is set
     */
    private fun hasHomeLocation(): Boolean {
        // Only a fixed home counts; onLocationManagerChange schedules once one appears.
        return locationStore.getFixedHomeId() != null
    }

    /**
     * Checks whether the local hour is outside the 13:00 to 15:00 check window
     */
    private fun isInSilenceHours(): Boolean {
        // A forced check and the paused state both bypass the window.
        if (checkInProgress) return false
        if (paused) return false
        val hour = TimeUtils.hourOfDay(getUtcOffset())
        return hour >= 15 || hour < 13
    }

    private fun onControllerEnabled() {
        Log2.debug(TAG, "onControllerEnabled")
        enabled = true
        // Any pending alarm is cancelled before rescheduling; with no fixed home the controller
        // stays enabled but unscheduled.
        cancelCheckAlarm()
        if (!hasHomeLocation()) {
            Log2.debug(TAG, "onControllerEnabled: home Location not set")
            return
        }
        scheduleNextCheck()
    }

    private fun onControllerDisabled() {
        Log2.debug(TAG, "onControllerDisabled")
        enabled = false
        // Removes the shown notification, the check alarm and any queued check chain.
        cancelNotification()
        cancelCheckAlarm()
        WorkManager.getInstance(context).cancelUniqueWork("temperature_change_check")
    }

    private fun onLocationManagerUpdate(event: Event?) {
        // Null events carry nothing to inspect and are ignored.
        if (event != null) {
            onLocationManagerChange(event)
        }
    }

    private fun onTvStatusChange(isTv: Boolean?) {
        // Throws on a null status. Only a switch to TV acts, by stopping; nothing restarts the
        // controller when the status returns to non-TV.
        checkNotNull(isTv)
        Log2.debug(TAG, "onTvStatusChange: isTv=$isTv, started=$started")
        if (isTv) {
            if (started) {
                stop()
            }
        }
    }

    /**
     * Schedules next notification check alarm
     */
    fun scheduleNextCheck() {
        Log2.debug(TAG, "scheduleNextCheck")
        ensureNotTv()
        if (!started) return
        val alarmTime: Long = computeNextCheckAlarmTime()
        val intent = buildCheckAlarmIntent(context)
        AlarmScheduler.schedule(context = context, time = alarmTime, pendingIntent = intent)
        // The validation runs after the alarm is set and only reports; it does not cancel the
        // alarm.
        validateNextCheckTime(alarmTime)
    }

    fun performValreFenCheck() {
        ensureNotTv()
        // Even when the check is disallowed the time is recorded, so the day's check is not
        // retried.
        if (!isLeapCheckAllowed()) {
            recordCheckAndReschedule()
            return
        }
        val info = getLocationInfo().getCurrentInfo()
        // Missing location info throws unless verbose logging is on, in which case the day is
        // recorded as checked.
        if (info == null) {
            if (!DebugFlags.verboseLogging) {
                throw IllegalStateException("Location info NOT available")
            }
            recordCheckAndReschedule()
            return
        }
        val leap = findValreFen()
        val offset = info.getTimeOffsetHours()
        if (DebugFlags.verboseLogging && leap != null) {
            val time = TimeUtils.toLocal(leap.getTime(), offset)
            val prevTime = TimeUtils.toLocal(leap.getPreviousTime(), offset)
            Log2.info(
                TAG, "performValreFenCheck: found leap at " + TimeUtils.formatDateTime(time) + " temp = " + leap.getTemperature() + ", today at " + TimeUtils.formatDateTime(
                    prevTime
                ) + " temp = " + leap.getPreviousTemperature() + ", "
            )
        }
        val settingsStore = HostController.getInstance().getSettingsStore()
        val baseTemperatureDelta = settingsStore.getLongValue("temperature_leap_threshold").toInt()
        // A forced check uses a threshold of 1 degree instead of the stored setting.
        val temperatureDelta =  if (checkInProgress) 1 else baseTemperatureDelta
        if (leap == null ||
            !ValreFenNotificationController.Companion.isLeapThresholdReached(
                previousTemperature = leap.getPreviousTemperature(),
                temperature = leap.getTemperature(),
                leapValue = temperatureDelta
            )
        ) {
            recordCheckAndReschedule()
            return
        }
        val builder = ValreFenInfoBuilder()
        builder.setLeap(leap)
        val locationName = getLocationInfo().getCurrentInfo()?.displayName ?: ""
        builder.setLocationName(locationName)
        builder.setCurrentTemperature(offset)
        showLeapNotification(builder.build())
        scheduleNotificationCancel()
        // For a forced check the time is not recorded; "#home" is selected again and the flag is
        // cleared five seconds later on the app handler.
        if (!checkInProgress) {
            recordCheckAndReschedule()
        }
        if (checkInProgress) {
            getLocationInfo().selectLocation("#home")
            handler.postDelayed({ this.clearChecking() }, 5000)
        }
    }

    private fun clearChecking() {
        checkInProgress = false
    }

    /**
     * Called when the check alarm fires; enqueues the check work
     */
    fun onAlarm() {
        // The alarm only enqueues work; the comparison itself happens in performValreFenCheck.
        Log2.debug(TAG, "onAlarm")
        ensureNotTv()
        if (!started) return
        enqueueCheckWork()
    }

    fun onLocationManagerChange(event: Event) {
        if (!hasHomeLocation()) return
        // The change event must be a ValueEvent whose value is a LandscapeItem; events not about
        // the home item are ignored.
        val filter: LandscapeItem? = (event as ValueEvent).value as LandscapeItem?
        if (!filter!!.home) {
            // nothing to do if home is not changed.
            return
        }
        Log2.info(TAG, "onLocationManagerChange: home changed")
        // Only the first transition from no fixed home to a fixed one schedules a check; start and
        // this line are the only places that assign homeLocation.
        if (homeLocation == null && locationStore.getFixedHomeId() != null) {
            homeLocation = locationStore.getFixedHomeId()
            // home location has just become fixed
            if (!enabled) return
            scheduleNextCheck()
        }
    }

    fun requestLeapCheck() {
        check(started) { "Check failed." }
        // Does nothing outside debug builds.
        if (!DebugFlags.isDebug) return
        val homeId: String = locationStore.getHomeId()
        getLocationInfo().selectLocation(homeId)
        checkInProgress = true
        // The running chain is cancelled first, because enqueueing with KEEP would otherwise be
        // ignored.
        WorkManager.getInstance(context).cancelUniqueWork("temperature_change_check")
        enqueueCheckWork()
    }

    /**
     * Whether should be allowed to perform temperature leap check
     */
    fun isLeapCheckAllowed(): Boolean {
        // The checks run in a fixed order: started, forced check, enabled, home set, check window,
        // already checked. The assertions flag unexpected states, but the method still returns
        // false for them.
        if (!started) return false
        if (checkInProgress) return true
        Assertions.assertTrue(enabled, "Controller disabled")
        if (!enabled) return false
        val homeSet = hasHomeLocation()
        Assertions.assertTrue(homeSet, "Home location NOT set")
        if (!homeSet) return false
        if (isInSilenceHours()) {
            Log2.debug(TAG, "verifyLeapCheckAllowed: not allowed during silence hours")
            return false
        }
        val checkedToday = wasCheckedToday()
        Assertions.assertFalse(checkedToday, "Check already performed today")
        return !checkedToday
    }

    /**
     * Lazily created location controller with the home location selected.
     */
    fun getLocationInfo(): LocationController {
        return locationInfoLazy.value
    }

    /**
     * Starts listening for TV status, option and location changes
     */
    fun start() {
        Log2.debug(TAG, "start")
        // started must be true before updateEnabledState, because scheduleNextCheck returns early
        // while it is false.
        started = true
        DeviceInfo.tvStatusEvent.add(::onTvStatusChange)
        Options.read.onChange.add(locationChangeEvent)
        homeLocation = locationStore.getFixedHomeId()
        locationStore.onChange.add(::onLocationManagerUpdate)
        // Seeding runs before updateEnabledState so that computeNextCheckAlarmTime sees a stored
        // check time.
        initLastCheckTime()
        updateEnabledState()
    }

    /**
     * Detach all the listeners
     */
    fun stop() {
        Log2.debug(TAG, "stop")
        started = false
        DeviceInfo.tvStatusEvent.remove(::onTvStatusChange)
        Options.read.onChange.remove(locationChangeEvent)
        locationStore.onChange.remove(::onLocationManagerUpdate)
        // Disabling clears enabled, so the next start acts on the option again.
        onControllerDisabled()
    }

    private fun initLastCheckTime() {
        if (!paused && GeneralOptions.getLongOption("lastValreFenCheckGmt", 0) == 0L) {
            // initialize last check time
            GeneralOptions.putLongOption("lastValreFenCheckGmt", System.currentTimeMillis())
        }
    }

    companion object {
        private const val TAG = "ValreFenNotificationController"

        /**
         * Both values are rounded to whole degrees before comparing; e.g. 12.4 and 15.5 round to
         * 12 and 16, a change of 4, which reaches a threshold of 4, while 12.6 and 15.4 round to
         * 13 and 15, a change of only 2.
         */
        fun isLeapThresholdReached(previousTemperature: Float, temperature: Float, leapValue: Int): Boolean {
            val previousTemp = previousTemperature.roundToInt()
            val temp = temperature.roundToInt()
            return abs(temp - previousTemp) >= leapValue
        }
    }
}
