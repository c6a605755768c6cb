/*
 * Decides when the remote configuration is downloaded and turns its raw values into app-level
 * answers. start either downloads at once or arms nextDownloadTimer, whose ticks build fetch tasks
 * through the provider. A task's start signal records the attempt time and the pending task. Its
 * finish signal clears the pending task and, on success, stores the download time, activates the
 * values and dispatches configChanged, then schedules the next tick. Both timestamps live in
 * preferences, so the timing survives restarts.
 */
package app.remoteconfig

import android.os.Build
import core.AppContext
import app.config2.Log2
import base.RemoteConfigProvider
import app.config.AppRegistry
import app.config.RemoteConfig
import app.config.StoreType
import app.config2.DebugFlags
import app.config2.ErrorReporter
import core.Logger
import app.core.HostController
import app.alarms.DeviceUtils
import app.datetime.PeriodicTimer
import app.datetime.TimeUtils
import app.settings2.GeneralOptions
import rs.lib.mp.event.Signal
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.task2.Task2
import java.util.Date
import kotlin.math.max
import kotlin.math.min

class RemoteConfigController(@JvmField var remoteConfig: RemoteConfigProvider) : RemoteConfig() {

    /**
     * Companion state is shared by every controller instance. forceFetch shortens the schedule and
     * disables the fetch cache, and the timestamps for successful downloads and for attempts are
     * stored as formatted strings under separate keys.
     */
    companion object Timestamps {
        @JvmField
        var forceFetch = false
        /**
         * One hour, 3,600,000 ms. The cache expiration below derives from it as (3,600,000 -
         * 300,000) / 1000 = 3300 seconds.
         */
        private var downloadIntervalMs = 60 * 60 * 1000L
        // Fetch cache expiration, five minutes shorter than the download interval
        private val refreshIntervalSec = max(0L, (downloadIntervalMs - 5 * 60 * 1000L) / 1000)

        fun setDownloadTimestamp(value: Long) {
            val p = AppContext.instance.preferences.edit()
            p.putString("remoteConfigDownloadTimestamp", TimeUtils.formatTimestamp(value))
            p.apply()
        }

        fun getLastDownloadTimestamp(): Long {
            val timestampString = AppContext.instance.preferences.getString("remoteConfigDownloadTimestamp",null)
            return TimeUtils.parseTimestamp(timestampString)
        }

        fun getLastAttemptTimestamp(): Long {
            val timestampString = AppContext.instance.preferences.getString("remoteConfigDownloadAttemptTimestamp",null)
            return TimeUtils.parseTimestamp(timestampString)
        }

        fun setAttemptTimestamp(value: Long) {
            val p = AppContext.instance.preferences.edit()
            p.putString("remoteConfigDownloadAttemptTimestamp", TimeUtils.formatTimestamp(value))
            p.apply()
        }

        @JvmStatic
        fun resetDownloadAttempt() {
            setAttemptTimestamp(0)
        }

        @JvmStatic
        fun isDownloadedToday(): Boolean {
            return !TimeUtils.isBeforeToday(getLastDownloadTimestamp())
        }

        /**
         * The last successful download is younger than the download interval.
         */
        @JvmStatic
        fun isConfigFresh(): Boolean {
            val last = getLastDownloadTimestamp()
            // A missing or unset download time counts as stale. Otherwise, a download 40 minutes
            // ago gives an age of 2,400,000 ms, which is below 3,600,000, so the config is fresh.
            if (TimeUtils.isNaN(last) || last == 0L) return false
            return TimeUtils.now() - last < downloadIntervalMs
        }
    }

    /**
     * Set when a fetch reports its start and cleared when it finishes, so a non-null value means a
     * fetch is in flight.
     */
    private var pendingDownloadTask: Task2? = null
    /**
     * Set only by start. onDownloadFinished reschedules only when this is true, so tasks from
     * createDownloadTask that run before start do not arm the timer.
     */
    private var downloadScheduled = false
    private lateinit var nextDownloadTimer: PeriodicTimer
    @JvmField
    var configChanged = Signal<Any>()

    fun start () {
        downloadScheduled = true
        nextDownloadTimer = PeriodicTimer(60 * 60 * 1000L, 1)
        nextDownloadTimer.timerEvent.add(onTimerEvent)

        if (isDownloadDue()) {
            // A fetch that is already in flight is left alone. Its finish handler still calls
            // scheduleNextDownload, because downloadScheduled is already true.
            if (pendingDownloadTask != null) return
            startDownload()
        } else {
            scheduleNextDownload()
        }
    }

    fun shouldShowPostSplashInterstitial(): Boolean {
        val enabled = getFlag("post_splash_interstitial")
        val launchCount = GeneralOptions.getLaunchCount()
        val psiMinLaunch = getLongValue("psi_minimal_launch_count")
        return enabled && launchCount >= psiMinLaunch
    }

    override fun getFlag(key: String) = remoteConfig.getBoolean3(key)

    fun getLongValue(key: String) = remoteConfig.getLong3(key)

    fun getBoolean(key: String): Boolean = getFlag(key)

    fun hasFlag(key: String): Boolean = getFlag(key)

    fun getLong(key: String): Long = getLongValue(key)

    /**
     * The age in ms after which shown weather of the request ("current", "forecast") is reloaded,
     * -1 for none.
     */
    fun getMaxAge(requestId: String): Long = getDownloadTimeout(requestId)

    fun isNewReleaseAvailable(): Boolean = isUpdateAvailable()

    fun isPsiEnabled(): Boolean = shouldShowPostSplashInterstitial()

    /**
     * The sale discount in percent, 0 when there is no sale.
     */
    fun getCount(): Long = discountPercent

    fun hasDiscount(): Boolean {
        // Any non-zero value counts as a discount, including a negative one.
        return discountPercent != 0L
    }

    fun getDiscountSaleKey(): String? {
        if (!hasDiscount()) return null
        val now = Date()
        val nowLocal = TimeUtils.nowLocal()
        val month = TimeUtils.monthOf(nowLocal)
        val year = TimeUtils.yearOf(nowLocal)
        if (month != now.month || year != now.year + 1900) {
            Logger.warn("month or year mismatch")
        }
        // java.util.Date months start at 0 and its year counts from 1900. The third month
        // therefore gives a key beginning discountSale_2/ followed by the four-digit year. A
        // mismatch with TimeUtils is only logged.
        return "discountSale_" + now.month + "/" + (now.year + 1900)
    }

    val discountPercent: Long
        get() = getLongValue(if (AppRegistry.trialState.isPaidActive) "subscription_discount_percent" else "discount_percent")

    fun isUpdateAvailable(): Boolean {
        val context = AppContext.instance.context
        val buildVersion = DeviceUtils.getVersionCode(context)
        val releaseVersion = releaseVersionCode
        return buildVersion < releaseVersion
    }

    val medMaskPercent: Float
        get() {
            val value = getLongValue("med_mask_percent")
            // The stored whole-number percentage becomes a fraction clamped to 0..1: 35 gives
            // 0.35, 150 gives 1.0 and -20 gives 0.0.
            var percent = (value / 100f)
            percent = max(0.0f, percent)
            percent = min(1f, percent)
            return percent
        }

    val releaseVersionCode: Long
        get() = getLongValue("release_version_code")

    val isMandatoryUpdate: Boolean
        get() {
            val context = AppContext.instance.context
            val buildVersion = DeviceUtils.getVersionCode(context)
            val mandatoryVersion = getLongValue("mandatory_version_code")
            return buildVersion < mandatoryVersion
        }

    fun isBackgroundWeatherAllowed(provider: String?): Boolean {
        val config: String = getStringValue("limit_background_weather") ?: return false
        // The value all allows every provider, even a null one. A null config string allows none.
        if ("all" == config) return true
        if (provider == null) return false
        // This splits on the literal pipe character, not on a regular expression, since
        // Kotlin's split takes a String delimiter here.
        val words = config.split("|").toTypedArray()
        for (word in words) {
            // Matching is a case-sensitive substring test, so the config foo|bar allows the
            // provider xbar. An empty segment, as in a||b, matches every provider.
            if (provider.contains(word, false)) {
                return true
            }
        }
        return false
    }

    private val onTimerEvent = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            requestDownload()
        }
    }

    /**
     * The delay is counted from the last attempt, not the last success. An attempt 20 minutes ago
     * gives 3,600,000 - 1,200,000 = 2,400,000 ms. An attempt 70 minutes ago gives a negative
     * value, which becomes 60,000 ms. forceFetch overrides both with 30,000 ms.
     */
    private fun scheduleNextDownload() {
        val now = TimeUtils.now()
        val lastFetchTime = getLastAttemptTimestamp()
        var t: Long
        if (lastFetchTime != 0L) {
            t = lastFetchTime + downloadIntervalMs - now
        } else {
            Log2.debug("RemoteConfigController.scheduleNextDownloadTick(), lastFetchTime is null")
            t = downloadIntervalMs
        }
        if (forceFetch) t = 30000

        if (t < 0) {
            t = 60000
        }

        nextDownloadTimer.period = t
        nextDownloadTimer.stop()
        nextDownloadTimer.start()
    }

    private fun startDownload() {
        // pendingDownloadTask is not set here. It is set by onDownloadStarted when the task's
        // start signal fires.
        val task = createDownloadTask()
        task.start()
    }

    private fun requestDownload() {
        if (pendingDownloadTask != null) {
            ErrorReporter.report(IllegalStateException("myPendingDownloadTask is not null"))
        }

        startDownload()
    }

    fun createDownloadTask(): Task2 {
        val refreshInterval = refreshIntervalSec
        // forceFetch passes 0, so the fetch ignores cached values. Otherwise, values fetched less
        // than 3300 seconds ago are reused.
        val intervalSec = if (forceFetch) 0L else refreshInterval
        val task = remoteConfig.createFetchTask(intervalSec)

        task.onStartSignal.add(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                onDownloadStarted(task)
            }
        })

        task.onFinishSignal.add(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                onDownloadFinished(task)
            }
        })

        return task
    }

    fun onDownloadFinished(task: Task2) {
        // The pending task is cleared first, so a failed fetch also frees the slot. A failure
        // leaves the download timestamp untouched, but the attempt timestamp was already written
        // when the fetch started.
        pendingDownloadTask = null
        if (task.isSuccess) {
            onDownloadSuccess()
        }

        if (downloadScheduled) {
            scheduleNextDownload()
        }
    }

    private fun onDownloadSuccess() {
        // The timestamp is written and activation is requested before configChanged fires.
        setDownloadTimestamp(TimeUtils.now())
        remoteConfig.activate2()
        configChanged.dispatch(null)
    }

    fun onDownloadStarted(task: Task2) {
        val now = TimeUtils.now()
        val lastFetchTime = getLastAttemptTimestamp()
        if (lastFetchTime != 0L) {
            val fetchAge = now - lastFetchTime
            // Reports fetches that come less than 50 minutes (3,000,000 ms) after the previous
            // attempt, unless forced or in debug. A 20-minute gap is logged as lastFetchAge 20.0.
            if (fetchAge < 50 * 60_000 && !(forceFetch || DebugFlags.enabled)) {
                ErrorReporter.putFloat("lastFetchAge", fetchAge.toFloat() / (60f * 1000f))
                ErrorReporter.report(RuntimeException("Remote config is fetched too much frequently"))
            }
        }
        setAttemptTimestamp(now)
        pendingDownloadTask = task
    }

    override fun getStringValue(key: String): String? {
        val value = remoteConfig.getString3(key)
        // For the HUAWEI store type, the monthly SKU unlimited_monthly is returned as
        // unlimited_monthly_fixed. Every other key and store passes through unchanged.
        if ("month_sku" == key && "unlimited_monthly" == value && AppRegistry.store == StoreType.HUAWEI) {
            return "unlimited_monthly_fixed"
        }
        return value
    }

    fun isDownloadDue(): Boolean {
        val now = TimeUtils.now()
        val lastAttemptTime = getLastAttemptTimestamp()
        // The comparison is strict: an attempt exactly one hour ago is not yet due.
        return (
                lastAttemptTime == 0L
                        || now - lastAttemptTime > downloadIntervalMs
                        || forceFetch
        )
    }

    fun getDownloadTimeout(requestId: String): Long {
        // Only current and forecast are accepted; any other id throws after being attached to the
        // report. Outside debug, values below 300 are reported and give -1, including -1 itself
        // and a missing key read as 0. A value of 600 gives 600,000 ms. In debug, every value
        // except -1 is converted.
        var result: Long = -1
        if ("current" == requestId || "forecast" == requestId) {
            val key = "${requestId}_download_on_user_entrance_timeout_sec"
            val valueSec = getLongValue(key)
            val minValue: Long = 300
            if (!(valueSec < minValue && !DebugFlags.enabled)) {
                if (valueSec != (-1).toLong()) {
                    result = valueSec * 1000
                }
            } else {
                ErrorReporter.putLong("timeoutSec", valueSec)
                ErrorReporter.report(IllegalStateException("timeoutSec is less than expected, skipped"))
            }
        } else {
            ErrorReporter.putString("requestId", requestId)
            throw IllegalStateException("Unexpected requestId")
        }
        return result
    }

    val isBackgroundDownloadForbidden: Boolean
        get() {
            val value = getLongValue("aggressive_background_download_forbidden_since_android_api")
            // The key holds an API level. A value of 26 on an API 24 device forbids background
            // downloads, while an unset key reads as 0 and never does.
            return Build.VERSION.SDK_INT < value
        }

    val isInternetAccessLocked: Boolean
        get() {
            val context = HostController.getInstance().context
            val versionCode = DeviceUtils.getVersionCode(context)
            val lockBeforeVersion = remoteConfig.getLong3("internet_access_lock_before_version_code")
            return remoteConfig.getBoolean3("internet_access_lock") || versionCode < lockBeforeVersion
        }
}
