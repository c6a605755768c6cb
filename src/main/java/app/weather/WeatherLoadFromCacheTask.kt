/*
 * Supplies a weather record for a request, taking it from the weather repository if one is there
 * and otherwise reading it from a JSON cache file on disk. The constructor already looks the
 * record up, and doNeed uses that result to decide whether the task has to run. doStart looks
 * again and finishes at once on a hit. On a miss it starts a disk load with retry enabled. A
 * one-shot listener parses the JSON into a record built by createWeatherData, adds it to the
 * repository and then finishes the task unless it was cancelled.
 */
package app.weather

import app.config2.Dispatcher
import app.json2.JsonDiskLoadTask
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.task2.Task2
import weather.WeatherManager
import weather.WeatherRequest

class WeatherLoadFromCacheTask(val request: WeatherRequest) : Task2() {
    init {
        threadController = Dispatcher.currentThread()
        name = "WeatherLoadFromCacheTask, request=" + request.requestId
        label = "Updating weather"
    }

    var weather: WeatherRecord? = WeatherManager.repository.getOrCreateRecord(request, false)
        private set

    /**
     * The task is only needed while no record is known, which at first means the constructor's
     * lookup found none.
     */
    override fun doNeed(): Boolean {
        return this.weather == null
    }

    override fun doStart() {
        val repository = WeatherManager.repository
        // The lookup is repeated because a record may have appeared between construction and
        // start; a hit finishes the task with no disk read.
        this.weather = repository.getOrCreateRecord(this.request, false)
        if (this.weather != null) {
            done()
            return
        }
        val cachePath = "cache://weather/" + WeatherCache.buildFileName(this.request.locationId, this.request.requestId, this.request.resolveCacheKey())

        val jsonLoadTask = JsonDiskLoadTask(cachePath)
        jsonLoadTask.setRetryEnabled(true)
        // addOnce makes the listener fire on a single finish. The listener keeps the disk task so
        // it can read the parsed JSON from it.
        jsonLoadTask.onFinishSignal.addOnce(CacheLoadListener(jsonLoadTask,this,repository))

        jsonLoadTask.start()
    }

    private class CacheLoadListener(
        private val jsonTask: JsonDiskLoadTask,
        private val owner: WeatherLoadFromCacheTask,
        private val cache: WeatherCache,
    ) : EventListener<Event> {
        override fun onEvent(event: Event) {
            val json = jsonTask.json
            // A missing or unreadable file still completes the task, with weather left null.
            if (json == null) {
            owner.completeIfNotCancelled()
            return
            }

            val weather = createWeatherData(owner.request)
            weather.readJson(json)
            cache.addRecord(weather)
            owner.weather = weather
            owner.completeIfNotCancelled()
        }
    }

    /**
     * A cancelled task is never marked done, even when the disk load finishes afterwards.
     */
    private fun completeIfNotCancelled() {
        if (isCancelled()) {
            return
        }
        done()
    }

    companion object {
        fun createWeatherData(
            request: WeatherRequest,
        ): WeatherRecord {
            val locationId = request.locationId
            val requestId = request.requestId
            val providerId = request.resolveCacheKey()
            // "forecast" and "nowcasting" both give a ForecastWeather and "current" gives a
            // CurrentWeather; any other request id throws IllegalArgumentException.
            return when (request.requestId) {
                "current" -> CurrentWeather(locationId, requestId, providerId)
                "forecast", "nowcasting" -> ForecastWeather(locationId, requestId, providerId)
                else -> throw IllegalArgumentException("Unknown request id " + request.requestId)
            }
        }
    }
}
