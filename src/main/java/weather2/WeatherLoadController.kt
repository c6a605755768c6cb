/*
 * Loads current weather per location id and answers queries about each load's state and result.
 * loadWeather keeps one WeatherLoadTask per id in a map and adds it to a shared ParallelTask,
 * starting a new batch only when none is running. The batch reference is cleared once all of its
 * tasks finish. When a tracked task finishes, its id is dispatched on loadQueue. Finished tasks
 * stay in the map, so an id cannot load again until removeWeather or resetFailedOrOutdatedResults
 * drops it; results are read from the repository record, not from the task.
 */
package weather2

import app.config.AppRegistry
import app.datetime.TimeUtils
import app.device2.Assertions
import app.location.LocationInfo
import app.location.LocationInfoCollection
import app.location.LocationManager2
import app.math.AppUtil
import app.weather.CurrentWeatherRecord
import app.weather.WeatherRecord
import astro.AstroCalculator
import app.config2.Log2
import rs.lib.mp.event.Event
import rs.lib.task2.ParallelTask
import rs.lib.task2.TaskEvent
import rs.lib.mp.event.Signal
import weather.WeatherFormatter
import weather.WeatherLoadTask
import weather.WeatherManager
import yo.lib.gl.ui.weather.WeatherIconPicker

private const val TAG = "WeatherLoadController"

class WeatherLoadController {
    /**
     * Keyed by location id. It holds running and finished tasks alike, and this is what isLoading
     * and hasFailedLoad inspect.
     */
    private val tasks = HashMap<String, WeatherLoadTask>()
    /**
     * The batch that new loads join; null when no batch is running.
     */
    private var currentTask: ParallelTask? = null
    private val iconPicker = WeatherIconPicker()
    /**
     * Renames the generated getter so it does not clash on the JVM with getOffsetCalculator().
     */
    @get:JvmName("offsetCalculatorValue")
    private val offsetCalculator by lazy {
        AstroCalculator()
    }

    /**
     * Detaches every task listener and the batch listener, then empties the map and the loadQueue
     * listeners; the tasks themselves are not cancelled.
     */
    fun dispose() {
        Log2.debug(TAG, "dispose")
        loadQueue.clear()
        for ((id, task) in tasks) {
            task.onFinishSignal.removeFunction(onTaskFinished)
        }
        tasks.clear()
        currentTask?.let {
            it.onFinishSignal.removeFunction(onAllTasksFinished)
            currentTask = null
        }
    }

    /**
     * Returns null when there is no record or it has no data. The temperature is formatted in
     * Celsius, and the icon depends on whether the sun is currently below the horizon at the
     * location.
     */
    fun getWeather(locationId: String): Weather? {
        AppUtil.flushQueue()
        val weatherLocation = findWeatherLocation(locationId) ?: return null
        if (!weatherLocation.hasWeatherData) return null
        val currentWeatherRecord = weatherLocation as CurrentWeatherRecord
        val weather = currentWeatherRecord.currentWeather
        val temperature = WeatherFormatter.formatWeatherTemperatureDefault(weather, isFahrenheit = false)
        val info = LocationInfoCollection.getByIdOrThrow(locationId)
        Assertions.failIfNull(info, "Ouch!")
        val isNightTime = isNightTime(TimeUtils.getTimestamp(), info)
        val iconIndex = iconPicker.pickForDayTime(weather, isNightTime)
        return Weather(
            temperature = temperature,
            iconIndex = iconIndex,
            isUpdated = currentWeatherRecord.isUpdated,
        )
    }

    /**
     * Returns false when the id has no task, even if its record holds an error. A finished,
     * unsuccessful task counts as failed. Otherwise the record decides: an error or missing data
     * counts as failed, while a missing record does not.
     */
    fun hasFailedLoad(locationId: String): Boolean {
        AppUtil.flushQueue()
        val task = tasks[locationId] ?: return false
        if (task.isFinished() && !task.isSuccess) {
            return true
        }
        val location = findWeatherLocation(locationId) ?: return false
        return location.error != null || !location.hasWeatherData
    }

    fun isLoading(locationId: String): Boolean {
        AppUtil.flushQueue()
        // True only while a tracked task is unfinished; finished tasks stay in the map and report
        // false.
        val task = tasks[locationId] ?: return false
        return !task.isFinished()
    }

    fun loadWeather(locationId: String) {
        AppUtil.flushQueue()
        Log2.debug(TAG, "loadWeather: $locationId")
        Assertions.failIf(locationId in tasks, "Already loaded")
        // Returns early on a duplicate id so the existing task and its result are kept.
        if (locationId in tasks) return
        val weatherService = getWeatherService()
        val request = weatherService.createRequest(locationId, "current")
        request.refreshing = true
        request.clientItem = "favoriteLocations"
        val task = WeatherLoadTask(request)
        // A one-shot listener; removeWeather detaches it if the id is dropped before the task
        // finishes.
        task.onFinishSignal.addOnceFunction(onTaskFinished)
        tasks[locationId] = task
        // Joins the running batch if there is one; otherwise creates a new ParallelTask(3).
        var parallelTask = currentTask
        if (parallelTask == null) {
            parallelTask = ParallelTask(3)
        }
        parallelTask.add(task)
        // Only a new batch gets the all-finished listener and is started, since a running batch
        // already has both.
        if (currentTask == null) {
            parallelTask.onFinishSignal.addFunction(onAllTasksFinished)
            currentTask = parallelTask
            parallelTask.start()
        }
    }

    fun removeWeather(locationId: String) {
        AppUtil.flushQueue()
        Log2.debug(TAG, "removeWeather: $locationId")
        val task = tasks[locationId] ?: return
        task.onFinishSignal.removeFunction(onTaskFinished)
        tasks.remove(locationId)
    }

    /**
     * Drops finished tasks that failed or whose record is missing or not updated, so loadWeather
     * can run them again; unfinished tasks stay. For example, a finished, successful task whose
     * record has isUpdated false is removed.
     */
    fun resetFailedOrOutdatedResults() {
        Log2.debug(TAG, "resetFailedOrAndOutdatedResults")
        // Removal goes through the iterator so the map can shrink during the loop; this local name
        // hides the field.
        val tasks = tasks.iterator()
        while (tasks.hasNext()) {
            val next = tasks.next()
            val locationId = next.key
            val task = next.value
            if (!task.isFinished()) continue
            if (hasFailedLoad(locationId)) {
                tasks.remove()
                Log2.debug(TAG, "removing: %s", locationId)
                continue
            }
            val weatherLocation = findWeatherLocation(locationId)
            if (weatherLocation != null && weatherLocation.isUpdated) {
                continue
            }
            tasks.remove()
            Log2.debug(TAG, "removing: %s", locationId)
        }
    }

    private fun getWeatherService(): LocationManager2 {
        return AppRegistry.billing
    }

    private fun getOffsetCalculator(): AstroCalculator {
        return offsetCalculator
    }

    /**
     * Clearing the batch makes the next loadWeather start a fresh ParallelTask.
     */
    private val onAllTasksFinished: (Event) -> Unit = {
        Log2.debug(TAG, "onAllTasksFinished")
        currentTask = null
    }

    /**
     * Expects a TaskEvent carrying a WeatherLoadTask; anything else makes the check or the cast
     * throw.
     */
    private val onTaskFinished: (Event) -> Unit = { e ->
        check(e is TaskEvent)
        onWeatherTaskFinished(checkNotNull(e.task) as WeatherLoadTask)
    }
    private fun onWeatherTaskFinished(task: WeatherLoadTask) {
        AppUtil.flushQueue()
        val locationId = task.request.locationId
        Log2.debug(TAG, "onWeatherTaskFinished: $locationId, success=${task.isSuccess}")
        // Ignores ids no longer in the map, so a dropped id is never dispatched.
        if (locationId !in tasks) return
        loadQueue.dispatch(locationId)
    }

    /**
     * Builds a new current-weather request for the id on every call and looks up its record in the
     * repository.
     */
    private fun findWeatherLocation(locationId: String): WeatherRecord? {
        val request = getWeatherService().createRequest(locationId, "current")
        return WeatherManager.repository.getOrCreateRecord(request, false)
    }

    /**
     * Night means the sun's elevation is below zero at the given time. The shared calculator is
     * set to that time on each call before the position is read.
     */
    private fun isNightTime(time: Long, info: LocationInfo): Boolean {
        val c = getOffsetCalculator()
        c.setTime(time)
        val offset = c.getSunPosition(info.getGeoInfo())
        return offset.elevation < 0
    }

    /**
     * Fired with the location id after each tracked load finishes, whether it succeeded or failed.
     */
    val loadQueue = Signal<String>()

}
