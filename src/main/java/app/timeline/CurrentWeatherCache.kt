/*
 * Keeps the current weather for one location controller and decides when that weather is stale.
 * WeatherManager signals and public calls such as reload, setExtra and setRequestTime lead to
 * createRequest, and from there to startLoad, which runs a private LoadTask. The finished task's
 * record is handed to onRecordLoaded on the location's thread, which fills weatherSource and
 * starts the expiry timer. Listeners see changes through onUpdate. Most entry points check that
 * they run on the main thread, while weather state is changed on the location's thread after its
 * pending work has run.
 */
package app.timeline

import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.datetime.PeriodicTimer
import app.datetime.TimeUtils
import app.location.LocationController
import app.location.LocationManager
import app.precipitation.ZoneInfo
import app.weather.WeatherCache
import app.weather.WeatherRecord
import app.i18n.Localization
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ValueEvent
import rs.lib.task2.NewTaskEvent
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import rs.lib.thread.ThreadController
import weather.CurrentWeather
import weather.WeatherLoadTask
import weather.WeatherManager
import weather.WeatherRequest

class CurrentWeatherCache(private val location: LocationController) {
    /**
     * Read by scheduleRefresh, where it raises the expiry from 3 to 8 hours unless the station is
     * personal.
     */
    var useLongExpiry = false

    private var disposed = false

    private var thread: ThreadController

    private var enabled = false

    /**
     * Taken from the last loaded record's link, or a fresh ZoneInfo when the record has none.
     */
    private var locationId = ZoneInfo()

    private var metadata: JsonObject? = null

    var provider: String? = null
        private set

    private var currentTask: LoadTask? = null

    /**
     * Stamped on every request by createRequest.
     */
    private var requestTime = 0L

    private var expired = false

    /**
     * A one-shot timer whose single tick marks the cache expired; scheduleRefresh sets its delay
     * and restarts it.
     */
    private var ticker: PeriodicTimer = PeriodicTimer(1000L, 1)

    /**
     * Passed as the third argument to locationManager.createRequest, so changing it changes the
     * request sent.
     */
    private var extraKey: String? = null

    var weatherSource = CurrentWeather()

    var timestamp: Long = 0L

    var onUpdate = EventDispatcher<Event>()

    var onLoaded = EventDispatcher<Event>()

    private val  expireListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            setExpired(true)
        }
    }


    /**
     * task added change listener
     */
    private val locationChangeListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            this@CurrentWeatherCache.onNewTask(e)
        }
    }

    /**
     * weather change listener
     */
    private val weatherChangeListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            this@CurrentWeatherCache.onWeatherChanged(e)
        }
    }

    /**
     * update signal listener
     */
    private val timerListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            this@CurrentWeatherCache.requestUpdate()
        }
    }

    /**
     * weather updater
     */
    val weatherUpdater = WeatherUpdater(location)

    /**
     * Registration is posted to the main thread, where the WeatherManager signals are used;
     * dispose removes the listeners the same way.
     */
    init {
        thread = location.threadController
        ticker.onTick.add(expireListener)
        weatherUpdater.setName("current/${location.clientItem}")
        Dispatcher.main.post {
            WeatherManager.taskAddedSignal.add(locationChangeListener)
            WeatherManager.repository.changeSignal.add(weatherChangeListener)
            WeatherManager.updateSignal.add(timerListener)
        }

    }

    fun getMetadata(): JsonObject? {
        return metadata
    }

    fun setMetadata(value: JsonObject?) {
        metadata = value
        // The metadata is read by LoadTask when it starts, and if it is set, it replaces the
        // fetched record.
        this.location.getPendingUpdates().allChanged = true
    }

    val recordTime: Long
        get() {
            return weatherSource.updateTime.value
        }

    /**
     * With no selected location the value is not stored, so a later call with the same value still
     * makes a request.
     */
    fun setRequestTime(value: Long) {
        if (requestTime == value) return
        if (this.location.getSelectedId() == null) {
            return
        }
        requestTime = value
        val request = createRequest()
        weatherUpdater.requestUpdate(request)
    }

    fun getLocationId(): ZoneInfo {
        return locationId
    }

    val isRecordUsable: Boolean
        get() {
            return weatherSource.hasWeather
        }

    val isExpired: Boolean
        get() {
            // Pending work on the location's thread runs first, so the flag reflects any queued
            // record or timer change.
            thread.runPending()
            return expired
        }

    /**
     * Shows the given weather JSON (a debug preset) in place of the downloaded weather; null
     * clears the shown weather.
     */
    fun setJson(json: JsonObject?) {
        thread.runPending()
        if (json == null) {
            weatherSource.reset()
        } else {
            weatherSource.applyJson(json)
        }
        weatherSource.invalidateAndNotify()
        onUpdate.dispatch(ValueEvent(Event.Companion.getDefault(), Any()))
    }

    fun setExpired(value: Boolean) {
        thread.runPending()
        // onUpdate fires only when the flag actually changes.
        if (expired == value) return
        expired = value
        var e = ValueEvent(Event.Companion.getDefault(), Any())
        onUpdate.dispatch(e)
    }

    private var finishCallback : Task2.FinishCallback? = null

    init {
        // Runs on the main thread. currentTask is cleared only if it is this task, because a newer
        // load may already have replaced it. A failed task leaves the shown weather untouched. A
        // successful task's record is applied on the location's thread, unless the cache has been
        // disposed by then.
        finishCallback = object : Task2.FinishCallback {
            override fun onFinish(e: TaskEvent) {
                Dispatcher.main.checkThread()
                val task = e.getTask() as LoadTask
                if (this@CurrentWeatherCache.currentTask === task) {
                    this@CurrentWeatherCache.currentTask = null
                }
                if (!task.isSuccess) {
                    return
                }
                thread.post {
                    if (this@CurrentWeatherCache.disposed) return@post
                    this@CurrentWeatherCache.onRecordLoaded(task.record)
                }
            }
        }
    }

    /**
     * Restarts the expiry timer from the record's age. For example, with the default 3 hours
     * (10800 s) and a record 1000 s old, the timeout is (10800 - 1000) * 1000 = 9,800,000 ms, and
     * the ticker fires after 9,801,000 ms. A record dated in the future starts no timer and leaves
     * the cache unexpired.
     */
    private fun scheduleRefresh() {
        thread.runPending()
        setExpired(false)
        ticker.stop()
        var recordTime = weatherSource.updateTime.value
        if (TimeUtils.isUnset(recordTime)) return

        var now = TimeUtils.now()

        var delta = (now - recordTime) / 1000.0f
        var deltaSec = delta.toLong()
        if (deltaSec < 0) {
            return
        }
        var expireTime = 3600L * 3
        if (useLongExpiry) {
            expireTime = 3600L * 8
        }
        val stationInfo = this.location.getCurrentInfo()?.getStationInfo()
        // The personal-station check comes last, so its 4800 s (80 minutes) overrides the long
        // expiry.
        if (stationInfo != null && stationInfo.isPersonal()) {
            expireTime = 3600L * 4 / 3
        }
        var timeout = (expireTime - deltaSec) * 1000
        // A record already older than the expiry is marked expired at once, without a timer.
        if (timeout < 0) {
            setExpired(true)
            return
        }
        ticker.setDelay(timeout + 1000L)
        ticker.setRepeatCount(1)
        ticker.start()
    }

    /**
     * The previous task is cancelled only when the new task signals its start, so the older load
     * keeps running until its replacement begins. The new task is also handed to the location's
     * updater as a ready task.
     */
    private fun startLoad(request: WeatherRequest) {
        Dispatcher.main.checkThread()
        var previous = this.currentTask
        var task = LoadTask(this, request)
        task.onFinishCallback = finishCallback
        task.onStartSignal.addOnce(
            object : EventListener<Event> {
                override fun onEvent(e: Event) {
                    Dispatcher.main.checkThread()
                    this@CurrentWeatherCache.location.updater.addReadyTask(task)
                    if (previous != null && previous.isRunning()) {
                        previous.cancel()
                    }
                }
            }
        )
        this.currentTask = task
        task.start()
    }

    /**
     * Reacts only to repository changes for the main info's id and the "current" request id, and
     * then reloads through startLoad.
     */
    private fun onWeatherChanged(e: Event?) {
        Dispatcher.main.checkThread()
        if (this.disposed) {
            return
        }
        if (this.location.getSelectedId() == null) {
            return
        }
        var e = e as WeatherCache.ChangeEvent
        var locationId: String = e.locationId
        var requestId: String = e.requestId
        if (locationId != this.location.getMainInfo()?.id || requestId != "current") {
            return
        }
        var request = createRequest()
        startLoad(request)
    }

    /**
     * Watches every task added to WeatherManager and passes on only the one whose location id,
     * request id and cache key match this location's "current" request. It re-dispatches that task
     * as a NewTaskEvent on onLoaded, where WeatherLoadManager enqueues it.
     */
    private fun onNewTask(e: Event?) {
        Dispatcher.main.checkThread()
        if (this.disposed) {
            return
        }
        if (this.location.getSelectedId() == null) {
            return
        }
        var e = e as TaskEvent
        var task = e.getTask() as WeatherLoadTask
        var request: WeatherRequest = task.request
        var locationId: String = request.locationId
        var requestId: String = request.requestId
        var cacheKey: String? = request.cacheKey
        var myLocationId: String? = location.getMainInfo()?.id
        if (locationId != myLocationId || requestId != "current" || cacheKey != location.locationManager.resolveCacheKey(myLocationId, "current")) {
            return
        }
        val te = NewTaskEvent(task)
        onLoaded.dispatch(te)
    }

    /**
     * A null record only notifies the weather source. Otherwise the provider, data, any error,
     * link and download time are taken from the record, and expiry is rescheduled. onUpdate fires
     * in both cases.
     */
    private fun onRecordLoaded(record: app.weather.CurrentWeather?) {
        thread.runPending()
        if (record == null) {
            weatherSource.invalidateAndNotify()
        } else {
            provider = record.providerId
            weatherSource.copyFrom(record.data)
            val error = record.error
            if (error != null) {
                weatherSource.setError(error)
            }
            weatherSource.invalidateAndNotify()
            locationId = record.data.link ?: ZoneInfo()
            timestamp = record.downloadTimeMillis
            scheduleRefresh()
        }
        var e = ValueEvent(Event.Companion.getDefault(), Any())
        onUpdate.dispatch(e)
    }

    /**
     * Fired by WeatherManager.updateSignal. It starts this cache's own LoadTask, then a
     * WeatherLoadTask through requestLoad (which reuses a matching running one), and then asks the
     * updater.
     */
    private fun requestUpdate() {
        Dispatcher.main.checkThread()
        if (this.location.getSelectedId() == null) {
            return
        }
        var request: WeatherRequest = createRequest()
        startLoad(request)
        val forceRefresh = false
        requestLoad(forceRefresh)
        weatherUpdater.requestUpdate(request)
    }

    fun setEnabled(value: Boolean) {
        thread.runPending()
        if (this.enabled == value) {
            return
        }
        this.enabled = value
        // Repeated calls with the same value do nothing, so the updater is only told about real
        // changes.
        weatherUpdater.setEnabled(value)
        // An enabled cache keeps its weather up to date: its updater runs (downloads, retries).
        weatherUpdater.postRunning(value)
    }

    fun setExtra(value: String?) {
        Dispatcher.main.checkThread()
        if (this.extraKey == value) {
            return
        }
        this.extraKey = value
        val request = createRequest()
        startLoad(request)
        weatherUpdater.requestUpdate(request)
    }

    /**
     * Needs a selected location id and throws IllegalStateException without one; several callers
     * check getSelectedId first for this reason.
     */
    fun createRequest(): WeatherRequest {
        Dispatcher.main.checkThread()
        val locationId = this.location.getSelectedId() ?: throw IllegalStateException("locationId is null")
        val request = this.location.locationManager.createRequest(locationId, "current", extraKey)
        request.setTimestamp(requestTime)
        request.setClientItem(this.location.clientItem)
        return request
    }

    /**
     * Stops updates and unregisters from the weather manager.
     */
    fun dispose() {
        thread.runPending()
        // The flag is set at once, so LoadTask and finish callbacks that arrive later drop their
        // results; cancelling the task and unregistering are posted to the main thread.
        disposed = true
        ticker.stop()
        weatherUpdater.dispose()
        Dispatcher.main.post {
            val task = this@CurrentWeatherCache.currentTask
            if (task != null) {
                task.cancel()
            }
            this@CurrentWeatherCache.currentTask = null
            WeatherManager.taskAddedSignal.remove(this@CurrentWeatherCache.locationChangeListener)
            WeatherManager.repository.changeSignal.remove(this@CurrentWeatherCache.weatherChangeListener)
            WeatherManager.updateSignal.remove(this@CurrentWeatherCache.timerListener)

        }
    }

    /**
     * Requests weather load, reusing a running task for the same request
     */

    fun requestLoad(forceRefresh: Boolean): WeatherLoadTask {
        return startLoadTask(forceRefresh, forceUpdate = forceRefresh, forceExpired = forceRefresh)
    }

    /**
     * WeatherManager.findTask looks for a task by location id, "current" and cache key. A task
     * found there is returned as it is, and the force flags set on this request do not reach it.
     */
    fun startLoadTask(forceRefresh: Boolean, forceUpdate: Boolean, forceExpired: Boolean): WeatherLoadTask {
        Dispatcher.main.checkThread()
        var request = createRequest()
        request.setForceUpdate(forceUpdate)
        request.setForceExpired(forceExpired)
        request.refreshing = forceRefresh
        var task = WeatherManager.findTask(request.locationId, "current", request.cacheKey)
        if (task != null) return task
        task = WeatherLoadTask(request)
        task.start()
        return task
    }

    fun reload() {
        Dispatcher.main.checkThread()
        val request = createRequest()
        startLoad(request)
        weatherUpdater.requestUpdate(request)
    }

    override fun toString(): String {
        // Reading isExpired here also runs the location thread's pending work.
        return "provider=" + provider + "\nexpired=" + isExpired + "\n" + weatherSource
    }

    /**
     * Captures the main info's id when constructed and throws NullPointerException if there is
     * none. The location's useBestWeather setting decides whether doStart asks for the best
     * weather or the repository.
     */
    private inner class LoadTask(private val owner: CurrentWeatherCache, val request: WeatherRequest) : Task2() {
        private val cache: LocationManager

        private val locationId: String

        private val forceRefresh: Boolean

        var record: app.weather.CurrentWeather? = null

        private var metadata: JsonObject? = null

        init {
            Dispatcher.main.checkThread()
            cache = owner.location.locationManager
            val location = owner.location
            this.locationId = location.getMainInfo()?.id ?: throw NullPointerException("location.mainInfo is null")
            this.forceRefresh = location.useBestWeather
        }

        override fun doStart() {
            Dispatcher.main.checkThread()
            // The metadata is read once at start; later setMetadata calls do not affect a running
            // task.
            metadata = owner.getMetadata()
            val weatherCache = WeatherManager.repository
            if (this.forceRefresh) {
                // LocationRecordCallback falls back to a plain repository request when the
                // best-weather lookup yields no record.
                cache.requestBestWeather(true, "current", LocationRecordCallback(weatherCache, this))
                return
            }
            weatherCache.requestWeather(this.request, RecordCallback())
        }

        /**
         * When metadata is present, a record built from it with source "metar" replaces the
         * fetched one. A cancelled task, or one whose owner is disposed, returns without calling
         * done. A disposed location ends the task with an error. A record that is not a
         * CurrentWeather is reported and the task finishes with no record. Otherwise the task
         * stores the record's clone() for finishCallback to read.
         */
        fun processRecord(weatherRecord: WeatherRecord?) {
            Dispatcher.main.checkThread()
            var theRecord = weatherRecord
            if (this.metadata != null) {
                val c = app.weather.CurrentWeather(this.locationId, "current", "metar")
                c.loadWeatherModel(this.metadata!!)
                theRecord = c
            }
            if (isCancelled) {
                return
            }
            if (owner.disposed) {
                return
            }
            if (owner.location.isDisposed) {
                errorFinish(RsError("error", Localization.translate("Error")))
                return
            }
            if (theRecord != null) {
                if (theRecord !is app.weather.CurrentWeather) {
                    ErrorReporter.put("record", theRecord.toString())
                    ErrorReporter.report(IllegalStateException("record is not CurrentWeatherRecord"))
                    done()
                    return
                }
                var currentRecord: app.weather.CurrentWeather = theRecord
                this.record = currentRecord.clone() as app.weather.CurrentWeather
            }
            done()
        }

        inner class RecordCallback() : WeatherRecord.RecordCallback {
            override fun onRecordReady(record: WeatherRecord?) {
                Dispatcher.main.checkThread()
                processRecord(record)
            }
        }
    }

    /**
     * Bridges requestBestWeather to the task: a null record triggers a repository request with the
     * task's own request, and any other record goes to processRecord.
     */
    private inner class LocationRecordCallback(private val weatherCache: WeatherCache, private val task: LoadTask) : WeatherRecord.RecordCallback {

        override fun onRecordReady(record: WeatherRecord?) {
            if (record == null) {
                weatherCache.requestWeather(task.request, this.task.RecordCallback())
                return
            }
            task.processRecord(record)
        }
    }


}
