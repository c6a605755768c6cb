/*
 * Holds process-wide weather state: the registry of running load tasks, the selected and
 * first-home providers, provider display names, and a short history of successful downloads. Load
 * tasks call addTask when they begin real work and findTask to share identical loads. They call
 * onWeatherTaskFinish from doFinish, which removes them and announces non-cancelled results on
 * weatherTaskFinishSignal. Download tasks report through onWeatherDownloadStart, which checks for
 * a repeated URL, and through onWeatherDownloaded, which validates, stores into the cache and
 * updates the history. Setting changes set a dirty flag, which flushUpdate turns into a single
 * updateSignal dispatch, and most accessors check that they run on the Dispatcher's thread.
 */
package weather

import app.config2.DebugFlags
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.config2.Log2
import app.datetime.TimeUtils
import app.file.AppPaths
import json.getArray
import json.getObject
import json.getString
import json.putObject
import json.putString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.task2.TaskAddedEvent
import rs.lib.task2.TaskEvent
import serialize.toJsonObject
import app.math.HexUtil
import app.math.UrlParams
import app.weather.WeatherCache

object WeatherManager {
    val taskAddedSignal = EventDispatcher<Event>()
    @JvmField
    val updateSignal = EventDispatcher<Event>()
    @JvmField
    val weatherTaskFinishSignal = EventDispatcher<Event>()
    /**
     * Coalesces changes: markDirty twice followed by flushUpdate dispatches updateSignal once, and
     * a second flushUpdate then dispatches nothing.
     */
    private var needsUpdate = false
    /**
     * Null means nothing is selected for current weather, and getEffectiveProviderId then falls
     * back to the first-home and default providers. Empty strings are turned into null on load and
     * rejected on set.
     */
    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null
    /**
     * Holds only load tasks that do their own work; tasks waiting on another task are never added.
     */
    private val tasks = ArrayList<WeatherLoadTask>()

    val baseUrl = AppPaths.instance.cachePath + "/weather"

    private val cache = WeatherCache(baseUrl)

    /**
     * Access is limited to the Dispatcher's thread, and inside this object the cache is reached
     * only through this getter.
     */
    @JvmStatic
    val repository: WeatherCache
        get() {
            Dispatcher.threadController!!.checkThread()
            return cache
        }
    @JvmField
    val stateHolder = WeatherSettings()
    /**
     * When false, first-home providers are ignored by hasProvider and getFirstHomeProviderId.
     */
    @JvmField
    var firstHomeEnabled = true
    var firstHomeProviders: ProviderSettings? = null
        private set
    /**
     * Returned by getDefaultProvider. This value is separate from getDefaultProviderId, which
     * yields metar or yrno depending on the request kind.
     */
    private var defaultProviderId = "nws"

    // Recent successful downloads, used to detect duplicate requests within a minute
    private val history = ArrayList<HistoryEntry>()

    /**
     * Any settings change schedules cache revalidation and always dispatches updateSignal, since
     * markDirty runs before flushUpdate.
     */
    private val onStateChanged = object : EventListener<WeatherSettings> {
        override fun onEvent(event: WeatherSettings?) {
            repository.scheduleValidation()
            markDirty()
            flushUpdate()
        }
    }


    init {
        stateHolder.changeEvent.add2(onStateChanged)
    }
    /**
     * Stores a normalized URL without the no-cache marker and the citem parameter, the raw citem
     * value, and the time the entry was recorded.
     */
    class HistoryEntry {
        var timestamp =  0L
        var url: String? = null
        var citem: String? = null
    }

    /**
     * Returns true for failed downloads, since there is no body to check. Returns false only when
     * the body lacks a weather object, which makes onWeatherDownloaded skip both caching and
     * history.
     */
    private fun validateResponse(task: WeatherDownloadTask): Boolean {
        if (!task.isSuccess) {
            return true
        }
        var json: JsonObject = checkNotNull(task.element).toJsonObject()
        var weather = json.getObject("weather")
        if (weather == null) {
            ErrorReporter.add("json", json.toString())
            ErrorReporter.add("response.data", task.getCachedText())
            ErrorReporter.add("url", task.url)
            val e = IllegalStateException("weather is null")
            // Debug builds throw; other builds report the missing object with the body and URL
            // attached.
            if (DebugFlags.debug) {
                throw e
            }
            ErrorReporter.report(e)
            return false
        }
        var url = task.url

        // Debug-only check of forecast intervals: any cloud or precipitation intensity value
        // outside the listed set throws, with the URL included.
        if (DebugFlags.debug && "forecast" == task.request.requestId)
        {
            var timeRange = weather.getObject("intervals")
            var timeRangeArray = timeRange?.getArray("interval")
            timeRangeArray?.let {
                for (v in it) {
                    var tr = v as JsonObject
                    var cloud = tr.getObject("sky/clouds")?.getString("value")
                    if (cloud != null && cloud != "clear" && cloud != "fair" && cloud != "partlyCloudy"
                        && cloud != "mostlyCloudy" && cloud != "overcast") {
                        throw RuntimeException("unexpected cloud value, value=\"$cloud\"\nurl=$url")
                    }
                    var precipitation = tr.getObject("sky/precipitation")
                    if (precipitation != null) {
                        var intensity = precipitation.getString("intensity")
                        if (intensity != null) {
                            if (intensity != "unknown" && intensity != "heavy" && intensity != "regular" && intensity != "light") {
                                throw RuntimeException("unexpected intensity value, value=\"$intensity\"\nurl=$url")
                            }
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * Normalizes the URL the same way onWeatherDownloaded does, so it compares against history
     * entries stored in that form.
     */
    private fun checkDuplicateRequest(url: String) {
        val citem = UrlParams.getQueryParam(url, "citem")
        var url = HexUtil.stripNoCache(url)
        url = HexUtil.removeQueryParam(url, "citem")
        val t = TimeUtils.now()

        var iterator = history.iterator()
        iterator.forEach { e ->
            if (t - e.timestamp > TimeUtils.MINUTE_MS) {
                iterator.remove()
                return@forEach
            }
            // A matching URL is reported, not blocked, and URLs containing manual are never
            // reported.
            if (url == e.url && url.indexOf("manual") == -1) {
                ErrorReporter.add("prev.timestamp", TimeUtils.format(e.timestamp))
                ErrorReporter.add("prev.url", e.url)
                ErrorReporter.add("prev.citem", e.citem)
                ErrorReporter.add("url", url)
                ErrorReporter.add("citem", citem)
                ErrorReporter.add("gmtNow", TimeUtils.format(t))
                ErrorReporter.report(IllegalStateException("WeatherManager duplicate successful requests within 1 minute"))
            }
        }
    }

    @JvmField
    val providerIds = arrayOf("metar", "foreca-nowcasting", "foreca", "yrno", "owm")
    @JvmField
    val fallbackProviders = arrayOf("yrno", "foreca", "owm")
    @JvmField
    val defaultFirstHomeProviders = arrayOf("yrno", "foreca", "owm")

    /** Providers offered for current weather (after the default entry). */
    @JvmField
    val CURRENT_PROVIDERS = arrayOf("metar", "foreca-nowcasting", "foreca", "yrno", "owm")

    /** Providers offered for the forecast (after the default entry). */
    @JvmField
    val FORECAST_PROVIDERS = arrayOf("foreca", "yrno", "owm")

    /** The forecast providers offered when Flags.useAltForecastProviders is on. */
    @JvmField
    val ALT_FORECAST_PROVIDERS = arrayOf("yrno", "owm", "foreca")

    private val providerNames = lazy { HashMap<String, String>().apply {
        put("metar", "METAR")
        put("yrno", "met.no")
        put("owm", "Open Weather Map")
        put("nws", "National Weather Service")
        put("foreca", "Foreca")
        put("foreca-nowcasting", "Nowcasting")
    }
    }

    private val providerShortNames = lazy {
        HashMap<String, String>().apply {
            put("owm", "OWM")
            put("nws", "NWS")
        }
    }

    @JvmStatic
    fun getProviderName(id: String): String? {
        return providerNames.value[id]
    }

    @JvmStatic
    fun resolveProviderName(requestId: String, id: String?): String? {
        // A null or unknown id falls back to the default provider's name:
        // resolveProviderName("current", "xyz") gives METAR, while for forecast it gives met.no.
        return (if(id == null) null else getProviderName(id)) ?:
            getProviderName(getDefaultProviderId(requestId))
    }

    @JvmStatic
    fun getShortProviderName(id: String): String? {
        // Short names exist only for owm and nws. Other ids fall back to the full name, and
        // unknown ids give null.
        return providerShortNames.value[id] ?: getProviderName(id)
    }

    @JvmStatic
    fun getSelectedProviderId(requestId: String): String? {
        Dispatcher.threadController!!.checkThread()
        // nowcasting always maps to the fixed nowcasting provider, and any requestId other than
        // the three listed throws.
        return when(requestId) {
            "current" -> currentProviderId
            "forecast" -> forecastProviderId
            "nowcasting" -> "foreca-nowcasting"
            else -> throw IllegalArgumentException("Unexpected requestId=${requestId}")
        }
    }

    fun hasProvider(requestId: String): Boolean {
        // Throws for unknown requestIds because it goes through getSelectedProviderId. Unlike
        // getEffectiveProviderId, it does not count the default provider.
        val id = getSelectedProviderId(requestId) ?: (if(firstHomeEnabled) firstHomeProviders?.getProviderId(requestId) else null)
        return id != null
    }

    @JvmStatic
    fun getEffectiveProviderId(requestId: String):String? {
        Dispatcher.threadController!!.checkThread()
        // Resolution order is selected, then first-home, then default. For forecast with nothing
        // selected and first-home disabled, this yields yrno.
        return getSelectedProviderId(requestId) ?: getFirstHomeProviderId(requestId)
    }

    @JvmStatic
    fun getFirstHomeProviderId(requestId: String): String {
        if (firstHomeEnabled) {
            val firstHomeId = firstHomeProviders?.getProviderId(requestId)
            if (firstHomeId != null) return firstHomeId
        }
        return getDefaultProviderId(requestId)
    }

    /**
     * Only current maps to metar; every other requestId, nowcasting included, gets yrno.
     */
    fun getDefaultProviderId(requestId: String): String = if (requestId == "current") "metar" else "yrno"

    /**
     * Finds a running load task with the same locationId, requestId and cacheKey.
     */
    fun findTask(locationId: String, requestId: String, cacheKey: String?): WeatherLoadTask? {
        Dispatcher.threadController!!.checkThread()
        // A linear scan that returns the first match. cacheKey is compared with ==, so two null
        // keys match.
        for (task in this.tasks) {
            val request = task.request
            if (request.locationId == locationId && request.requestId == requestId && cacheKey == request.cacheKey) {
                return task
            }
        }
        return null
    }

    fun fillProviderSettings(map: MutableMap<String, JsonElement>) {
        map.putString("currentProviderId", currentProviderId)
        map.putString("forecastProviderId", forecastProviderId)

        // The nested object is written only when first-home providers exist, and it is filled by
        // their writeTo.
        firstHomeProviders?.let {
            val firstHomeProviders = LinkedHashMap<String, JsonElement>()
            map.putObject("firstHomeProviders", JsonObject(firstHomeProviders))
            it.writeTo(firstHomeProviders)
        }
    }

    fun setFirstHomeProviders(details: String): ProviderSettings {
        val settings = ProviderSettings(this, details)
        this.firstHomeProviders = settings
        // Marks the state dirty without flushing, so updateSignal waits for the next flushUpdate.
        markDirty()
        return settings
    }

    fun loadSettings(data: JsonObject) {
        // Empty ids become null, matching setProviderId's rejection of empty strings. Loading
        // neither marks the state dirty nor dispatches anything.
        currentProviderId = data.getString("currentProviderId").let { if (it == "") null else it}
        forecastProviderId = data.getString("forecastProviderId").let { if (it == "") null else it}
        firstHomeProviders = ProviderSettings.create(this, data.getObject("firstHomeProviders"))
    }

    fun getDefaultProvider(): String {
        Dispatcher.threadController!!.checkThread()
        return defaultProviderId
    }

    fun onWeatherDownloaded(task: WeatherDownloadTask) {
        // Cancelled downloads and responses that fail validation leave both the cache and the
        // history untouched.
        if (task.isCancelled) {
            return
        }
        if (!validateResponse(task)) {
            return
        }

        repository.onDownloadFinished(task)
        val citem = UrlParams.getQueryParam(task.url, "citem")
        var url = HexUtil.stripNoCache(task.url)
        url = HexUtil.removeQueryParam(url, "citem");
        // A success adds a history entry. A failure with an error removes every entry with the
        // same normalized URL, so a retry after that failure is not reported as a duplicate.
        if (task.isSuccess) {
            val e = HistoryEntry()
            e.timestamp = TimeUtils.now()
            e.url = url
            e.citem = citem
            history.add(e)
        } else if (task.getError() != null) {
            val iterator = history.iterator()
            while (iterator.hasNext()) {
                if (url == iterator.next().url)  {
                    iterator.remove()
                }
            }
        }
    }

    fun onWeatherDownloadStart(task: WeatherDownloadTask) {
        checkDuplicateRequest(task.url)
    }

    fun onWeatherTaskFinish(e: TaskEvent) {
        Dispatcher.threadController!!.checkThread()
        val task = e.task as WeatherLoadTask
        // A task that is not found is only logged. Removal runs even for cancelled tasks, which
        // are then not announced.
        val index = tasks.indexOf(task)
        if (index != -1) {
            tasks.removeAt(index)
        } else {
            Log2.info("WeatherManager.onWeatherTaskFinish(), index not found")
        }
        if (task.isCancelled) {
            return
        }
        // Errors are logged, and the finish is still announced.
        if (task.getError() != null) {
            Log2.error("WeatherManager.onWeatherTaskFinish(), error...\n" + task.getError())
        }
        weatherTaskFinishSignal.dispatch(e)
    }

    fun addTask(task: WeatherLoadTask) {
        Dispatcher.threadController!!.checkThread()
        tasks.add(task)
        taskAddedSignal.dispatch(TaskAddedEvent(task))
    }

    fun flushUpdate() {
        if (!needsUpdate) {
            return
        }
        needsUpdate = false
        updateSignal.dispatch(null)
    }

    fun markDirty() {
        needsUpdate = true
    }

    @JvmStatic
    fun setProviderId(requestId: String, id: String) {
        // The empty-id check runs before the thread check, and setting the id already in effect
        // returns without an update.
        if (id == "") throw IllegalArgumentException("id cannot be an empty String")
        Dispatcher.threadController!!.checkThread()
        // Only current and forecast can be set here; nowcasting throws.
        when(requestId) {
            "current" -> {
                if (currentProviderId == id) {
                    return
                }
                currentProviderId = id
            }
            "forecast" -> {
                if (forecastProviderId == id) {
                    return
                }
                forecastProviderId = id
            }
            else -> {
                throw IllegalArgumentException("Unexpected requestId=${requestId}")
            }
        }
        markDirty()
        flushUpdate()
    }

    /**
     * The provider used for requestId where a location has none of its own; null returns to the
     * app's default.
     */
    @JvmStatic
    fun setDefaultProviderId(requestId: String, id: String?) {
        // A non-null id is handled by setProviderId. Null clears the choice and dispatches an
        // update only when a choice was set.
        if (id != null) {
            setProviderId(requestId, id)
            return
        }
        Dispatcher.threadController!!.checkThread()
        when(requestId) {
            "current" -> {
                if (currentProviderId == null) return
                currentProviderId = null
            }
            "forecast" -> {
                if (forecastProviderId == null) return
                forecastProviderId = null
            }
            else -> throw IllegalArgumentException("Unexpected requestId=${requestId}")
        }
        markDirty()
        flushUpdate()
    }

    @JvmStatic
    fun hasActiveTask(locationId: String, requestId: String, providerId: String?): Boolean {
        Dispatcher.threadController!!.checkThread()
        // providerId is passed to findTask as the cacheKey, so it is matched against each running
        // task's request.cacheKey.
        return findTask(locationId, requestId, providerId) != null
    }
}
