/*
 * Rotates the landscape behind "#random": title holds the current landscape id, subtitle the
 * downloaded next one, and seen whether the current one has been shown. prepareNextLandscape marks
 * the current landscape seen, fixes the switch time and queues a download when no next id exists.
 * onLandscapeDownloaded stores the next id, then scheduleNextSwitch advances at once or arms the
 * timer. advanceLandscape moves title into history, promotes subtitle and queues the next
 * download. Persisted setters mark the host dirty once loading has finished, and the host saves
 * through saveState.
 */
package app.core

import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.config.AppRegistry
import app.config.ItemInfo
import app.config.StoreType
import app.config2.DebugFlags
import app.config2.LogEntry
import app.datetime.PeriodicTimer
import app.datetime.TimeUtils
import core.AppContext
import rs.lib.json.JsonUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import yo.host.DownloadRandomLandscapeWorker
import java.util.concurrent.TimeUnit

class RandomLandscapeScheduler(private val host: RandomLandscapeResolver) : ItemInfo() {
    @JvmField
    val changeEvent = EventDispatcher<Event>()
    private var nextTimeMs: Long = 0
    /**
     * advanceLandscape and scheduleTimer both refuse to run while this is false.
     */
    private var seen = false
        set(value) {
            if (field == value) return
            field = value
            // Before loadState sets loaded, changes do not mark the host dirty, so restoring state
            // does not itself cause a write.
            if (loaded) host.markDirty()
        }
    @get:JvmName("titleValue")
    var title = "http://landscape.yowindow.com/l/2469"
        set(value) {
            if (field == value) return
            field = value
            if (loaded) host.markDirty()
        }
    @get:JvmName("subtitleValue")
    var subtitle: String? = null
        set(value) {
            if (field == value) return
            field = value
            if (loaded) host.markDirty()
        }

    private var loaded = false
    // one day
    private val timer = PeriodicTimer(86400000L, 1)
    private var intervalMs = 86400000L
    /**
     * A local time; moving it to another calendar day resets todayDownloadCount, e.g. from day 5
     * 23:00 to day 6 00:00.
     */
    private var switchTimeMs: Long = 0
        set(value) {
            if (field == value) return
            if (TimeUtils.dayOf(field) != TimeUtils.dayOf(value)) {
                todayDownloadCount = 0
            }
            field = value
            if (loaded) host.markDirty()
        }
    private var todayDownloadCount: Long = 0
        set(value) {
            if (field == value) return
            field = value
            if (loaded) host.markDirty()
        }

    var counter: Long = 0
        set(value) {
            if (field == value) return
            field = value
            if (loaded) host.markDirty()
        }

    private fun computeDelayMs(): Long {
        // Returns 0, meaning download now, when no next time is set or it has already passed.
        if (TimeUtils.isUnset(nextTimeMs)) return 0
        val utc = TimeUtils.currentTimeMillis()
        val delayMs = nextTimeMs - utc
        if (delayMs < 0) return 0

        // longer than one day
        if (delayMs > 86400000L) {
            LogEntry.addLong("delayMs", delayMs)
            LogEntry.reportError(IllegalStateException("delay exceeds a day, replaced with regular delay"))
            // An over-long delay is reported and replaced by the regular interval.
            return intervalMs
        }
        return delayMs
    }

    private fun computeNextSwitchTime(): Long {
        val time = TimeUtils.currentLocalMillis()
        // Rounds up to the next multiple of intervalMs in local time. With a one-day interval,
        // 10:00 on day 5 gives (5d10h + 1d) / 1d * 1d = start of day 6. With the one-minute debug
        // interval, 12:30:40 gives 12:31:00.
        return (time + intervalMs) / intervalMs * intervalMs
    }

    private fun scheduleTimer(delayMs: Long) {
        if (!seen) throw IllegalStateException("current is not seen yet")
        timer.delayMs = delayMs
        timer.reset()
        timer.start()
    }

    private fun scheduleNextSwitch() {
        if (!seen) return

        subtitle ?: return // we are waiting for next id

        // No switch time yet, or one already passed below, means advance immediately.
        if (TimeUtils.isUnset(switchTimeMs)) {
            advanceLandscape()
            return
        }
        val delta = switchTimeMs - TimeUtils.currentLocalMillis()
        if (delta <= 0) {
            advanceLandscape()
            return
        }
        // A switch more than a day away is reported and the timer is capped at 24 hours.
        val updatedDelta = if (delta > 86400000L) {
            LogEntry.reportError(IllegalStateException("delta is longer than 24 hours, rescheduled"))
            86400000L
        } else delta
        scheduleTimer(updatedDelta)
    }

    private val timerListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            subtitle ?: return
            // random spread: a twelfth of the interval in debug, two hours otherwise
            val intervalMs: Double = (if (DebugFlags.debug) this@RandomLandscapeScheduler.intervalMs / 12 else 7200000L).toDouble()
            val randomDelay: Long = (intervalMs * Math.random()).toLong()
            // advanceLandscape passes this through computeDelayMs, so the next download starts
            // after the random delay; outside debug, Math.random() of 0.5 gives one hour.
            nextTimeMs = TimeUtils.currentTimeMillis() + randomDelay
            advanceLandscape()
        }
    }
    private val historyLimit = 7
    /**
     * Recent ids, oldest first, at most historyLimit entries.
     */
    val history: ArrayList<String> = ArrayList(historyLimit)
    private fun writeHistory(node: JSONObject) {
        // The array is rebuilt from scratch so the saved history matches the list exactly.
        JsonUtil.remove2(node, "history")
        val array = JSONArray()
        node.put("history", array)
        for (id in history) {
            val data = JSONObject()
            data.put("id", id)
            array.put(data)
        }
    }

    /**
     * The landscape "#random" shows now.
     */
    val currentId: String
        get() = title

    override fun getTitle(): String = title

    override fun getSubtitle(): String? = subtitle

    /**
     * The current landscape has been seen by the user.
     */
    override fun isVisible(): Boolean = seen

    fun isExpired(): Boolean {
        // True once the local switch time is behind the current local time.
        return switchTimeMs - TimeUtils.currentLocalMillis() < 0
    }

    fun onLandscapeDownloaded(landscapeId: String) {
        subtitle = landscapeId
        // More than two downloads a day outside debug is reported, but the new id is still
        // accepted.
        todayDownloadCount++
        if (!DebugFlags.debug && todayDownloadCount > 2) {
            LogEntry.addLong("todayLandscapeDownloadCount", todayDownloadCount)
            LogEntry.reportError(IllegalStateException("Too many landscape downloads today"))
        }

        // Flushed before scheduleNextSwitch so the new next id is saved even if the switch happens
        // at once.
        host.flushChanges()
        scheduleNextSwitch()
    }

    @Throws(JSONException::class)
    fun loadHistory(node: JSONObject?) {
        history.clear()
        // A missing array leaves the history empty; entries without an id are skipped.
        val array = JsonUtil.getArray(node, "history") ?: return
        for (index in 0 until array.length()) {
            val element: JSONObject? = array.getJSONObject(index)
            element?.let { JsonUtil.getString(it, "id") }?.let {
                history.add(it)
            }
        }
    }

    @Throws(JSONException::class)
    fun loadState(node: JSONObject?) {
        JsonUtil.getObject(node, "current")?.let { current ->
            title = JsonUtil.getString(current, "id") ?: throw IllegalStateException("current id is null")
            seen = JsonUtil.getBoolean(current, "seen")
        }
        // Reset first, so a missing "next" section means no next id is ready.
        subtitle = null
        JsonUtil.getObject(node, "next")?.let { subtitle = JsonUtil.getString(it, "id") }
        // From here on setters mark the host dirty. todayDownloadCount is read after switchTimeMs
        // so the day-change reset in that setter cannot wipe the stored count.
        loaded = true
        counter = JsonUtil.getLongOr(node, "counter", 0L)
        switchTimeMs = TimeUtils.parseLocalTime(JsonUtil.getString(node, "switchLocalTime"))
        todayDownloadCount = JsonUtil.getLongOr(node, "todayLandscapeDownloadCount", 0L)
        loadHistory(node)
    }

    fun scheduleDownloadWorker(delayMs: Long) {
        AppContext.system.checkThread()
        val b = DownloadRandomLandscapeWorker.createRequestBuilder()
        if (DebugFlags.debug) {
            // Debug builds retry failed downloads with a short linear backoff.
            b.setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
        }
        b.setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
        // REPLACE makes a new request supersede any pending download of the same name, so at most
        // one is queued.
        WorkManager.getInstance(AppContext.system.context)
            .beginUniqueWork("random_landscape_download", ExistingWorkPolicy.REPLACE, b.build() as OneTimeWorkRequest)
            .enqueue()
    }

    fun prepareNextLandscape(): String {
        AppContext.system.checkThread()
        // A download is queued only when no next id is waiting.
        if (subtitle == null) {
            scheduleDownloadWorker(computeDelayMs())
        }
        // The first showing of a landscape starts its switch period if none is set.
        if (!seen) {
            seen = true
            if (TimeUtils.isUnset(switchTimeMs)) {
                switchTimeMs = computeNextSwitchTime()
            }
        }

        host.flushChanges()
        scheduleNextSwitch()

        return title
    }

    fun startScheduling() {
        // one minute interval for debug builds outside the Huawei store
        if (DebugFlags.debug && AppRegistry.store != StoreType.HUAWEI) {
            intervalMs = 60000L
        }
        // The listener is added before the early return, so a timer armed later by
        // onLandscapeDownloaded still advances.
        timer.changeEvent.add(timerListener)
        subtitle ?: return // waiting for next
        scheduleNextSwitch()
    }

    fun advanceLandscape() {
        AppContext.system.checkThread()
        if (!seen) throw IllegalStateException("current is not seen yet")

        // Removing then appending moves a repeated id to the end instead of duplicating it; past
        // seven entries the oldest is dropped.
        history.remove(title)
        history.add(title)
        if (history.size > historyLimit) history.removeAt(0)

        // Advancing without a downloaded next id is an error.
        title = subtitle ?: throw IllegalStateException("nextId is null unexpectedly")
        counter++
        seen = false
        subtitle = null

        // Stops a pending timer so it cannot advance the new landscape too early.
        if (timer.running) timer.stop()

        switchTimeMs = computeNextSwitchTime()
        host.flushChanges()
        // Listeners are notified after the new state has been flushed.
        changeEvent.dispatch()
        scheduleDownloadWorker(computeDelayMs())
    }

    fun saveState(parent: JSONObject) {
        // The default title is not stored, so loading later keeps the default.
        if (title != "http://landscape.yowindow.com/l/2469") {
            val node = JsonUtil.getObjectOrCreate(parent, "current", true) ?: throw IllegalStateException("node is null")
            JsonUtil.putString(node, "id", title)
            JsonUtil.putBoolean(node, "seen", seen)
        } else {
            JsonUtil.remove2(parent, "current")
        }
        if (subtitle != null) {
            val node = JsonUtil.getObjectOrCreate(parent, "next", true) ?: throw IllegalStateException("node is null")
            JsonUtil.putString(node, "id", subtitle)
        } else {
            JsonUtil.remove2(parent, "next")
        }
        JsonUtil.putLong(parent, "counter", counter)
        JsonUtil.putString(parent, "switchLocalTime", TimeUtils.formatLocalTime(switchTimeMs))
        JsonUtil.putLong(parent, "todayLandscapeDownloadCount", todayDownloadCount)
        writeHistory(parent)
    }
}
