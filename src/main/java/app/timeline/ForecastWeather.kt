package app.timeline

import app.config2.Dispatcher
import app.datetime.DateRange
import app.location.LocationController
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.task2.NewTaskEvent
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import weather.CurrentWeather
import weather.ForecastInterval
import weather.WeatherLoadTask
import weather.WeatherManager
import weather.WeatherRequest

/**
 * The forecast of the location a LocationController has selected: loads the forecast record
 * through the weather cache (downloading when stale) and answers questions about its intervals.
 * Times are GMT milliseconds.
 */
class ForecastWeather(private val location: LocationController) {
    /**
     * Dispatches a NewTaskEvent for every load task started.
     */
    @JvmField
    val newTaskEvent = EventDispatcher<Event>()

    /**
     * Dispatches when the forecast record changed.
     */
    @JvmField
    val changeEvent = EventDispatcher<Event>()

    /**
     * The forecast's weather updater; the ongoing notification sets its cache flag and retry
     * delays.
     */
    val controller: WeatherUpdater by lazy { WeatherUpdater(location).also { it.setName("forecast/${location.clientItem}") } }

    private var record: app.weather.ForecastWeather? = null
    private var loadTask: WeatherLoadTask? = null
    private var paused = false
    private var active = true
    private var stopped = false
    private var timeOffset = 0L
    private var pendingForce = false
    private var pendingUpdate = false

    private val cacheListener = EventListener<Event> { e ->
        val ce = e as? app.weather.WeatherCache.ChangeEvent ?: return@EventListener
        val request = currentRequestOrNull() ?: return@EventListener
        if (ce.locationId == request.locationId && ce.requestId == "forecast") {
            readRecord()
        }
    }

    init {
        WeatherManager.repository.changeSignal.add(cacheListener)
    }

    private fun currentRequestOrNull(): WeatherRequest? {
        val id = location.getSelectedId() ?: return null
        return try {
            createRequest(id)
        } catch (e: IllegalStateException) {
            null
        }
    }

    /**
     * Forecast provider the requests ask for; null means the location's own provider.
     */
    private var sourceId: String? = null

    fun setSourceId(value: String?) {
        if (sourceId == value) return
        sourceId = value
        readRecord()
    }

    fun createRequest(locationId: String): WeatherRequest {
        val request = location.locationManager.createRequest(locationId, "forecast", sourceId)
        request.clientItem = location.clientItem
        return request
    }

    fun createRequest(): WeatherRequest {
        val id = location.getSelectedId() ?: throw IllegalStateException("locationId is null")
        return createRequest(id)
    }

    private fun readRecord() {
        val request = currentRequestOrNull()
        val r = if (request == null) null else WeatherManager.repository.getOrCreateRecord(request, false)
        val next = r as? app.weather.ForecastWeather
        applyRecord(next)
    }

    /**
     * The record is applied, and its change dispatched, on the location's thread.
     */
    private fun applyRecord(next: app.weather.ForecastWeather?) {
        location.threadController.addTask {
            record = next
            changeEvent.dispatch(Event(Event.CHANGE))
        }
    }

    /**
     * Reads the cached forecast now.
     */
    fun load() {
        readRecord()
    }

    /**
     * Shows the given forecast JSON (a debug preset with its "intervals") in place of the cached
     * forecast; null goes back to the cached one.
     */
    fun setJson(json: JsonObject?) {
        if (json == null) {
            readRecord()
            return
        }
        val locationId = location.getSelectedId() ?: return
        val r = app.weather.ForecastWeather(locationId, "forecast", sourceId ?: "")
        r.loadWeatherModel(json)
        applyRecord(r)
    }

    /**
     * Loads the forecast: from the cache when it is fresh, else from the server (force skips the
     * cache and asks as the user's request, "&manual").
     */
    fun requestUpdate(force: Boolean) {
        if (stopped) return
        if (paused || !active) {
            pendingForce = pendingForce || force
            pendingUpdate = true
            return
        }
        val request = currentRequestOrNull() ?: return
        request.ignoreLocalCache = force
        request.refreshing = force
        val running = loadTask
        if (running != null && running.isRunning && !force) return
        val task = WeatherLoadTask(request)
        task.onFinishSignal.add(EventListener<Event> { e ->
            val t = (e as TaskEvent).task
            if (t === loadTask) loadTask = null
            readRecord()
        })
        loadTask = task
        newTaskEvent.dispatch(NewTaskEvent(task))
        if (!task.isRunning && !task.isFinished) task.start()
    }

    fun requestUpdate() {
        requestUpdate(false)
    }

    fun requestForecast() {
        requestUpdate(false)
    }

    /**
     * Loads the forecast like requestUpdate(force) and returns its load task; null when no load
     * runs (stopped, paused, inactive, no location, or the load already finished).
     */
    fun requestForecast(force: Boolean): WeatherLoadTask? {
        requestUpdate(force)
        return loadTask
    }

    fun reload() {
        readRecord()
        requestUpdate(false)
    }

    fun requestReload() {
        reload()
    }

    fun stop() {
        stopped = true
        WeatherManager.repository.changeSignal.remove(cacheListener)
        loadTask?.let { if (it.isRunning) it.cancel() }
        loadTask = null
    }

    fun setPaused(value: Boolean) {
        if (paused == value) return
        paused = value
        if (!paused && pendingUpdate) requestPendingUpdate()
    }

    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        if (active) requestPendingUpdate()
    }

    /** Runs the update asked for while paused or inactive, forced when any of those asks was. */
    private fun requestPendingUpdate() {
        val force = pendingForce
        pendingForce = false
        pendingUpdate = false
        requestUpdate(force)
    }

    /**
     * Shift (ms) applied to times asked about, for views that show another moment.
     */
    fun setTimeOffset(offset: Long) {
        timeOffset = offset
    }

    fun getRecord(): app.weather.ForecastWeather? = record

    fun getIntervals(): List<ForecastInterval> = record?.intervals ?: emptyList()

    @get:JvmName("intervalsValue")
    val intervals: List<ForecastInterval>
        get() = getIntervals()

    fun hasIntervals(): Boolean = getIntervals().isNotEmpty()

    fun isInvalid(): Boolean = !hasIntervals()

    /**
     * Index of the interval holding time, or -1.
     */
    fun getIndexAt(time: Long): Int {
        val t = time + timeOffset
        val list = getIntervals()
        for (i in list.indices) {
            val interval = list[i]
            if (t >= interval.start && t < interval.end) return i
        }
        return -1
    }

    fun getIntervalAt(time: Long): ForecastInterval? {
        val i = getIndexAt(time)
        return if (i == -1) null else getIntervals()[i]
    }

    /**
     * Intervals overlapping [start, end).
     */
    fun getIntervalsBetween(start: Long, end: Long): List<ForecastInterval> =
        getIntervals().filter { it.end > start && it.start < end }

    fun getWeatherAt(time: Long): CurrentWeather? = getIntervalAt(time)?.weather

    /**
     * Temperature (°C) at time, NaN when the forecast does not cover it.
     */
    fun getTemperatureAt(time: Long): Float = getIntervalAt(time)?.weather?.temperature?.value ?: Float.NaN

    fun getValueAt(time: Long): Float = getTemperatureAt(time)

    fun getStartTime(): Long = getIntervals().firstOrNull()?.start ?: 0L

    fun getEndTime(): Long = record?.endTime?.takeIf { it != 0L } ?: (getIntervals().lastOrNull()?.end ?: 0L)

    fun getRange(): DateRange? = if (hasIntervals()) DateRange(getStartTime(), getEndTime()) else null

    val updateTime: Long
        get() = record?.updateTimeValue ?: 0L

    /**
     * Local midnight (location's time) of the first forecast day, in local milliseconds.
     */
    fun getTodayDate(): Long {
        val offset = location.getCurrentInfo()?.getTimeOffsetMillis() ?: 0L
        val local = System.currentTimeMillis() + offset
        return local - Math.floorMod(local, DAY_MS)
    }

    /**
     * Number of days (local) from today that the forecast reaches into.
     */
    fun getDayCount(): Int {
        if (!hasIntervals()) return 0
        val offset = location.getCurrentInfo()?.getTimeOffsetMillis() ?: 0L
        val endLocal = getEndTime() + offset
        val days = ((endLocal - getTodayDate() + DAY_MS - 1) / DAY_MS).toInt()
        return days.coerceAtLeast(0)
    }

    fun getProvider(): String? = record?.providerId

    override fun toString(): String = "ForecastWeather(intervals=${getIntervals().size}, record=$record)"

    companion object {
        private const val DAY_MS = 24 * 60 * 60 * 1000L
    }
}
