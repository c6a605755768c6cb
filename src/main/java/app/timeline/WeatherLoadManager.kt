/*
 * Joins one location's current weather cache and its forecast into a single load and notification
 * flow. New load tasks announced by either part go through enqueueLoad into one shared TaskGroup,
 * which is created when first needed and dropped when it finishes, so the next task starts a new
 * group. Update notices from both parts are merged into a pending WeatherLoadFlags, which
 * fireReady sends on onLoaded and then clears. Most methods must run on the main thread.
 */
package app.timeline


import app.config2.Dispatcher
import app.location.LocationController
import app.location.LocationInfoDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ValueEvent
import rs.lib.task2.NewTaskEvent
import rs.lib.task2.Task2
import rs.lib.task2.TaskGroup

class WeatherLoadManager(private val location: LocationController) {
    /**
     * Non-null only from the first enqueueLoad until the group finishes, when FinishListener
     * clears it.
     */
    private var loadTask: TaskGroup? = null

    /**
     * Built lazily by getPendingEvent and cleared by fireReady, so several changes between two
     * fireReady calls arrive as one event.
     */
    private var pendingEvent: WeatherLoadFlags? = null

    val onLoaded = EventDispatcher<Event>()

    val onUpdated = EventDispatcher<Event>()

    @JvmField
    var weatherCache = CurrentWeatherCache(location)

    @JvmField
    var forecastCache = ForecastWeather(location)

    private val onLoadedListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            val ne = e as NewTaskEvent
            this@WeatherLoadManager.enqueueLoad(ne.getTask())
        }
    }

    private val onUpdatedListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            this@WeatherLoadManager.getPendingEvent().setCurrent(true)
            this@WeatherLoadManager.fireReady()
        }
    }

    /**
     * Forecast tasks are enqueued into the same group as current weather tasks.
     */
    private val onFinishListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            val ne = e as NewTaskEvent
            this@WeatherLoadManager.enqueueLoad(ne.getTask())
        }
    }

    /**
     * Any change on the forecast is recorded as a forecast flag and sent at once.
     */
    private val onErrorListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            this@WeatherLoadManager.getPendingEvent().forecast = true
            this@WeatherLoadManager.fireReady()
        }
    }


    /**
     * A watcher group that only gathers tasks passed to addReadyTask; it is never started here.
     */
    private val readyTask: TaskGroup

    init {
        weatherCache.onLoaded.add(onLoadedListener)
        weatherCache.onUpdate.add(onUpdatedListener)
        forecastCache.newTaskEvent.add(onFinishListener)
        forecastCache.changeEvent.add(onErrorListener)
        readyTask = TaskGroup()
        readyTask.setName("WeatherReady")
        readyTask.setWatcher(true)
    }

    /**
     * Dispatches the collected load flags, if any, and clears them.
     */
    fun fireReady() {
        location.threadController.runPending()
        val pendingEvent = this.pendingEvent ?: return
        val e = ValueEvent(Event.Companion.getDefault(), pendingEvent)
        this.pendingEvent = null
        onLoaded.dispatch(e)
    }

    fun dispose() {
        // Listeners are removed before the caches are disposed, so events raised while the caches
        // shut down are not handled here.
        weatherCache.onLoaded.remove(onLoadedListener)
        weatherCache.onUpdate.remove(onUpdatedListener)
        weatherCache.dispose()
        forecastCache.newTaskEvent.remove(onFinishListener)
        forecastCache.changeEvent.remove(onErrorListener)
        forecastCache.stop()
        Dispatcher.main.post {
            val task = loadTask ?: return@post
            if (task.isRunning()) {
                task.cancel()
            }
        }
    }

    fun getLoadTask(): TaskGroup? {
        return this.loadTask
    }

    /**
     * A task arriving after the group has finished, but before FinishListener has cleared it, is
     * dropped. If the group is already running, the task is only added, since its listeners are
     * attached already. Otherwise one-shot start and finish listeners are attached and the group
     * is started.
     */
    fun enqueueLoad(task: Task2) {
        Dispatcher.main.checkThread()
        var loadTask = this.loadTask
        if (loadTask == null) {
            loadTask = TaskGroup()
            loadTask.setLabel("Location Weather load")
            loadTask.setName(loadTask.getLabel())
            this.setLoadTask(loadTask)
        }
        if (loadTask.isFinished()) {
            return
        }
        loadTask.add(task, true, null)
        if (loadTask.isRunning()) {
            return
        }
        var startL = StartListener(loadTask, this)
        var finishL = FinishListener(loadTask, startL, this)
        loadTask.onStartSignal.addOnce(startL)
        loadTask.onFinishSignal.addOnce(finishL)
        loadTask.start()
    }

    /**
     * Requests current weather and forecast load.
     */
    fun setUpdating(force: Boolean) {
        Dispatcher.main.checkThread()
        // The same force value sets forceUpdate and forceExpired on the current weather request.
        this.weatherCache.requestLoad(force)
        this.forecastCache.requestUpdate(force)
    }

    /**
     * The location's info changed; weather is reloaded unless only its landscape changed.
     */
    fun onLocationInfoDelta(delta: LocationInfoDelta?) {
        if (delta == null) {
            refresh()
            return
        }
        onDeltaChanged(delta)
    }

    /**
     * The forecast model, by the name views use.
     */
    val forecast: ForecastWeather
        get() = forecastCache

    /**
     * The current weather model, by the name views use.
     */
    val weather: CurrentWeatherCache
        get() = weatherCache

    fun onDeltaChanged(delta: LocationInfoDelta) {
        Dispatcher.main.checkThread()
        // A delta that is not marked all and touches only the landscape leaves the weather as it
        // is; every other change reloads both parts.
        if (!delta.all && delta.isLandscapeOnly()) {
            return
        }
        weatherCache.reload()
        forecastCache.reload()
    }

    fun refresh() {
        Dispatcher.main.checkThread()
        weatherCache.reload()
        forecastCache.reload()
    }

    fun getPendingEvent(): WeatherLoadFlags {
        location.threadController.runPending()
        var pendingEvent = this.pendingEvent
        if (pendingEvent == null) {
            // Each call returns the same flags object until fireReady clears it.
            pendingEvent = WeatherLoadFlags()
        }
        this.pendingEvent = pendingEvent
        return pendingEvent
    }

    fun setLoadTask(loadTask: TaskGroup?) {
        this.loadTask = loadTask
    }

    fun addReadyTask(task: Task2) {
        Dispatcher.main.checkThread()
        readyTask.add(task)
    }


    /**
     * Announces a started group on onUpdated as a NewTaskEvent.
     */
    private inner class StartListener(private val group: TaskGroup, private val owner: WeatherLoadManager) : EventListener<Event> {
        override fun onEvent(e: Event) {
            val e = NewTaskEvent(group)
            owner.onUpdated.dispatch(e)
        }
    }

    private inner class FinishListener(private val group: TaskGroup, private val startListener: EventListener<Event>, private val owner: WeatherLoadManager) : EventListener<Event> {
        /**
         * Detaching both listeners and clearing loadTask makes the next enqueueLoad build a new
         * group.
         */
        override fun onEvent(e: Event) {
            group.onStartSignal.remove(startListener)
            group.onFinishSignal.remove(this)
            owner.setLoadTask(null)
        }
    }
}
