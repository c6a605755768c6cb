/*
 * Keeps an in-memory map of weather records keyed by location, request kind and provider. It fills
 * the map from finished downloads and from records handed in, and writes changed records as JSON
 * files under weatherCachePath. A finished download enters through onDownloadFinished: success
 * builds a current, nowcasting or forecast record, stamps it with times and the HTTP max-age,
 * stores it and updates the location's server info, while an error is marked on the existing or a
 * new record. Both paths schedule the validate task and dispatch a ChangeEvent; that task purges
 * stale records at most once a day and then saves. Only one save task runs at a time, and a save
 * requested meanwhile starts again when the running one finishes.
 */
package app.weather

import app.config2.DebugFlags
import app.config2.ErrorReporter
import app.config2.Log2
import core.RunnableTask
import app.config2.currentTime
import app.config2.mainThread
import app.datetime.TimeUtils
import app.file.FileHandle
import app.file.TextTaskFactory
import app.json2.JsonUtils
import app.location.LocationIds2
import app.location.LocationInfoCollection
import app.location.WeatherStation
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.task2.BaseTask
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import rs.lib.thread.ScheduledTask
import weather.WeatherDownloadTask
import weather.WeatherManager
import weather.WeatherRequest

class WeatherCache(
    val weatherCachePath: String,
) {
    companion object CacheKeys {
        /**
         * Joins the id part returned by LocationIds2.requireIdPart, the request id and, if given,
         * the provider id with underscores; an id part X with "current" and "p" gives
         * "X_current_p", and a null provider gives "X_current".
         */
        fun buildKey(locationId: String, requestId: String, providerId: String?): String {
            var result = LocationIds2.requireIdPart(locationId) + "_" + requestId
            if (providerId != null) {
                result += "_" + providerId
            }
            return result
        }

        /**
         * File name is the key plus ".json"; for example, the key "gn:1_forecast" gives
         * "1_forecast.json".
         */
        fun buildFileName(locationId: String, requestId: String, providerId: String?): String {
            val key = buildKey(locationId, requestId, providerId)
            if (key.contains("gn:")) {
                // cut off gn: from file name
                return key.replace("gn:", "") + ".json"
            }
            return "$key.json"
        }

        /**
         * Uses the ids stored in the record, so the file name follows whatever locationId the
         * record currently holds.
         */
        fun buildFileNameForRecord(record: WeatherRecord): String {
            return buildFileName(record.locationId, record.requestId, record.providerId)
        }
    }

    /**
     * Runs when a save task finishes and detaches itself. If save() was called meanwhile, it
     * starts one new save over the records dirtied since and listens to that task too. Otherwise
     * it clears saveTask so the next save() starts at once.
     */
    private val saveFinishListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            saveTask?.onFinishSignal?.remove3(this)
            if (saveRequested) {
                saveRequested = false
                Log2.info("restarting save task ...")
                saveTask = SaveTask(collectDirtyRecords())
                saveTask!!.name = "myRunningSaveTask"
                saveTask!!.onFinishSignal.add2(this)
                saveTask!!.start()
            } else {
                saveTask = null
            }
        }
    }

    /***
     * Collects the dirty records and clears their dirty flag
     */
    private fun collectDirtyRecords(): List<WeatherRecord> {
        val dirtyRecords = mutableListOf<WeatherRecord>()
        for (key in records.keys) {
            val r = records.getValue(key)
            if (r.dirty) {
                dirtyRecords.add(r)
                // The flag is cleared as soon as the record is collected, before its file is
                // written, so a record changed again during the save is collected by the following
                // save.
                r.dirty = false
            }
        }
        return dirtyRecords
    }

    private fun logMessage(message: String) {
        Log2.warn("WeatherCache", message)
    }

    /**
     * Non-null exactly while a save task runs; save() and saveFinishListener use it to allow one
     * save at a time.
     */
    private var saveTask: Task2? = null
    /**
     * Purge runs before save, so records removed in this pass are gone from the map when dirty
     * records are collected.
     */
    private val validateTask = object: RunnableTask() {
        override fun run() {
            purgeRecords()
            save()
        }
    }

    /**
     * Gets a ChangeEvent after each download result, after addRecord, and after putRecord when
     * triggerSignal is true.
     */
    val changeSignal = EventDispatcher<Event>()
    /**
     * Gets the start event of each SaveTask, with the task set as the event target.
     */
    @JvmField
    var taskStartSignal = EventDispatcher<Event>()

    /**
     * Set when save() is called while a save task runs; the finish listener then runs exactly one
     * more save.
     */
    private var saveRequested = false
    /**
     * Starts at zero, so the first validation pass performs a purge.
     */
    private var lastPurgeTime: Long = 0

    class ChangeEvent(val locationId: String, val requestId: String, providerId: String?): Event("change")

    /**
     * Keys come from buildKey; purge removes entries and save reads their dirty flags.
     */
    private val records = mutableMapOf<String, WeatherRecord>()
    /**
     * Runs validateTask; each path that changes records calls scheduleRun on it.
     */
    private val validateThread = ScheduledTask(validateTask, "WeatherCache.validate", mainThread)

    /**
     * Marks the failed attempt on the stored record, creating one if none exists, and sets its
     * download time, station and dirty flag. The successful download time and the weather data
     * stay as they were, so the record's freshness is unchanged.
     */
    private fun onDownloadError(task: WeatherDownloadTask) {
        val request = task.request
        val error = task.error
        val downloadTimeMillis = TimeUtils.nowMillis()
        var record = getOrCreateRecord(request, true)
        if (record != null) {
            record.error = error
            record.setDownloadTimeMillis(downloadTimeMillis)
            record.stationId = request.stationId
            record.dirty = true
        }
        validateThread.scheduleRun()
        val e = ChangeEvent(request.locationId, request.requestId, request.cacheKey)
        changeSignal.dispatch(e)
    }

    /**
     * Requires the payload to be a JSON object with a weather provider id; a missing id is logged
     * with the request and then thrown. A "current" response may also carry a "nowcasting" block,
     * which is stored as its own nowcasting record under the same provider key. A "forecast"
     * response builds one forecast record, and any other request id throws before anything is
     * stored.
     */
    private fun onDownloadSuccess(task: WeatherDownloadTask) {
        val request = task.request
        val json = checkNotNull(task.element?.jsonObject)
        val requestId = request.requestId
        val locationId = request.locationId
        val weatherJson = json["weather"]?.jsonObject
        val normalizedLocationId = LocationIds2.normalizeId(request.locationId)
        val serverProviderId = JsonUtils.getString(JsonUtils.getObject(weatherJson, "provider"), "id")
            ?: run {
                ErrorReporter.logEntry.put("request", request.toString())
                throw IllegalStateException("serverProviderId is null")
            }
        Log2.info("WeatherCache.onWeatherDownloadSuccess(), serverProviderId=" + serverProviderId)
        if (DebugFlags.isDebug) {
            Log2.info("WeatherCache.onWeatherDownloadSuccess(), url=" + task.url)
        }
        val cacheKey = request.resolveCacheKey()
        // Only reported, not thrown, so a response from a different provider is still stored.
        if (request.cacheKey == "foreca-nowcasting" && request.cacheKey != serverProviderId) {
            ErrorReporter.logEntry.run {
                put("serverProviderId", serverProviderId)
                put("url", task.url)
                report(IllegalStateException("requested foreca-nowcasting mismatch"))
            }
        }
        if ("current" == requestId) {
            val currentWeather = CurrentWeather(normalizedLocationId, requestId, cacheKey)
            currentWeather.loadWeatherModel(weatherJson)
            fillResponse(request, json, currentWeather)
            
            val nowcastingJson = JsonUtils.getObject(json, "nowcasting")
            if (nowcastingJson != null) {
                val nowcastingRequest = WeatherRequest(locationId, "nowcasting", request.cacheKey)
                val nowcastingWeather = ForecastWeather(normalizedLocationId, "nowcasting", cacheKey)
                nowcastingWeather.updateFromSources(weatherJson, nowcastingJson)
                fillResponse(nowcastingRequest, json, nowcastingWeather)
            }
        }
        else if ("forecast" == requestId) {
            val record = ForecastWeather(normalizedLocationId, requestId, cacheKey)
            record.updateFrom(weatherJson)
            record.setUrl(task.url)
            val updateTime = record.updateTimeValue
            val now = TimeUtils.nowMillis()
            // Two days in milliseconds, 172,800,000; an older update time is only logged and the
            // record is still stored.
            val MAX_AGE = 2 * 24 * 60 * 60 * 1000L
            if (now - updateTime > MAX_AGE) {
                Log2.exception("ForecastWeatherRecord update time is older than 2 days, updateTime=$updateTime, gmt=$now")
            }
            fillResponse(request, json, record)
        } else {
            throw IllegalArgumentException("Unknown request type $requestId")
        }
        // Runs after the records are stored, then schedules the save and notifies listeners.
        updateLocationInfo(task)
        validateThread.scheduleRun()
        val e = ChangeEvent(locationId, requestId, cacheKey)
        changeSignal.dispatch(e)
    }

    /**
     * Loads asynchronously through WeatherLoadFromCacheTask. When the task finishes, the callback
     * receives the task's weather, which may be null; with a null callback the load still runs.
     */
    fun requestWeather(request: WeatherRequest, callback: WeatherRecord.RecordCallback?) {
        val task = WeatherLoadFromCacheTask(request)
        task.onFinishCallback = object: Task2.FinishCallback {
            override fun onFinish(e: TaskEvent) {
                val leftRecord = task.weather
                if (callback != null) {
                    callback.onRecordReady(leftRecord)
                }
            }
        }
        task.start()
    }

    /**
     * Returns the record stored under the request's key. Only when none exists and create is true
     * does it build one through WeatherLoadFromCacheTask.createWeatherData and store it; otherwise
     * it returns null.
     */
    fun getOrCreateRecord(request: WeatherRequest, create: Boolean): WeatherRecord? {
        val cacheKey = request.resolveCacheKey()
        mainThread.assertThread()
        val key = buildKey(request.locationId, request.requestId, cacheKey)
        if (records.containsKey(key)) {
            return records[key]
        }
        var result = records[key]
        if (result == null && create) {
            result = WeatherLoadFromCacheTask.createWeatherData(request)
            records[key] = result
        }
        return result
    }

    /**
     * The key uses the normalized location id and request.cacheKey, falling back to the record's
     * providerId, and replaces any record already under that key. markDirty also schedules
     * validation so the record gets saved; triggerSignal dispatches a ChangeEvent.
     */
    fun putRecord(request: WeatherRequest, record: WeatherRecord, markDirty:Boolean = false, triggerSignal: Boolean = false): WeatherRecord {
        mainThread.assertThread()
        val providerId = request.cacheKey ?: record.providerId
        val normalizedLocationId = LocationIds2.normalizeId(request.locationId)
        val key = buildKey(normalizedLocationId, request.requestId, providerId)
        records[key] = record
        if (markDirty) {
            record.dirty = true
            validateThread.scheduleRun()
        }
        if (triggerSignal) {
            val e = ChangeEvent(normalizedLocationId, request.requestId, providerId)
            changeSignal.dispatch(e)
        }
        return record
    }

    /**
     * Replaces any record under the same key and always dispatches a ChangeEvent, but does not
     * mark it dirty or schedule a save.
     */
    fun addRecord(record: WeatherRecord) {
        mainThread.assertThread()
        val cacheKey = buildKey(LocationIds2.normalizeId(record.locationId), record.requestId, record.providerId)
        records[cacheKey] = record
        val e = ChangeEvent(record.locationId, record.requestId, record.providerId)
        changeSignal.dispatch(e)
    }

    private fun fillResponse(request: WeatherRequest, json: JsonObject, record: WeatherRecord) {
        val downloadTimeMillis = TimeUtils.nowMillis()
        val httpHeadersJson = json["httpHeaders"]?.jsonObject
        val headers = httpHeadersJson
        // Without an httpHeaders object the record is neither stamped nor stored.
        if (headers == null) {
            Log2.error("WeatherCache.this.fillResponse(), httpHeaders missing")
            return
        }
        // -1 stands for an unknown max-age and stays -1 if the header is missing or not an
        // integer; WeatherRecord.cacheAgeSec turns it into 30 minutes.
        var maxAgeSec = -1
        val maxAgePrimitive = headers["maxAge"]?.jsonPrimitive
        val maxAgeString = maxAgePrimitive?.content
        if (maxAgePrimitive != null && maxAgeString != null) {
            try {
                maxAgeSec = maxAgeString.toInt()
            } catch (e: NumberFormatException) {
                ErrorReporter.logEntry.report(IllegalStateException("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge number format error"))
            }
        } else {
            ErrorReporter.logEntry.report(IllegalStateException("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge missing"))
        }
        // Caps max-age at one day, for example 100000 becomes 86400.
        if (maxAgeSec > 24 * 60 * 60) {
            Log2.fine("WeatherCache, maxAgeSec is too large", "maxAgeSec=$maxAgeSec")
            maxAgeSec = 24 * 60 * 60
        }
        // Clearing the error and setting both times marks the record as freshly and successfully
        // downloaded.
        record.error = null
        record.setSuccessfulDownloadMillis(downloadTimeMillis)
        record.setDownloadTimeMillis(downloadTimeMillis)
        record.expireAgeSec = maxAgeSec
        record.stationId = request.stationId
        // The record is flagged dirty but stored without markDirty; onDownloadSuccess schedules
        // the validation afterwards.
        record.dirty = true

        putRecord(request, record, markDirty = false, triggerSignal = false)
    }

    /**
     * Only a "current" response supplies a station. Provider ids are written to the location's
     * server info only when the request did not fix a provider, and the station only when it did
     * not fix a station. Changes are applied and flagged as coming from the server only if the
     * server info became dirty; a missing location info is logged and skipped.
     */
    private fun updateLocationInfo(task: WeatherDownloadTask) {
        val request = task.request
        val json = checkNotNull(task.element?.jsonObject)
        val requestId = request.requestId
        val locationId = request.locationId
        val cacheKey = request.resolveCacheKey()
        val weatherJson = json["weather"]?.jsonObject
        val station = if (requestId == "current") {
            val unwrapped = JsonUtils.getObject(weatherJson, "station")
            WeatherStation.parse(unwrapped)
        } else {
            null
        }

        var info = LocationInfoCollection.findById(locationId)
        if (info == null) {
            Log2.exception("WeatherManager.updateLocationInfo(), info missing, id=$locationId")
            return
        }
        val location = info.serverInfo
        if ("current" == requestId) {
            if (request.cacheKey == null) {
                location.setProviderId("current", cacheKey)
            }
            if (request.stationId == null) {
                location.setStation(station)
            }
        }
        else if ("forecast" == requestId && request.cacheKey == null) {
            location.setProviderId("forecast", cacheKey)
        }
        if (location.isDirty()) {
            location.apply()
            info.getDelta().setServer(true)
            info.apply()
        }
    }

    fun onDownloadFinished(task: WeatherDownloadTask) {
        mainThread.assertThread()
        // A non-null task.error selects the error path; otherwise the success path runs, which
        // throws on a payload without a provider id or with an unknown request id.
        if (task.error != null) {
           onDownloadError(task)
        }
        else {
           onDownloadSuccess(task)
        }
    }

    /***
     * At most once a day removes the records downloaded more than a day ago, forecasts after five days
     */
    private fun purgeRecords() {
        mainThread.assertThread()
        val timeSinceLastPurge = currentTime() - lastPurgeTime
        // Returns early unless 24 hours (86,400,000 ms) have passed since the last purge.
        if (timeSinceLastPurge < 24 * 60 * 60 * 1000L) {
            return
        }
        var i = 0
        var count = 0
        // i advances only when a record is kept, because removing the entry at i moves the next
        // entry into that index. Forecasts are kept for five days and all others for one day,
        // measured from downloadTimeMillis, so a record with no download time (0) is purged.
        while (i < records.size) {
            val key = records.entries.elementAt(i).key
            val r = records.getValue(key)
            val maxAge = if ("forecast" == r.requestId) (5 * 24 * 60 * 60 * 1000L) else 24 * 60 * 60 * 1000L
            if (currentTime() - r.downloadTimeMillis < maxAge) {
                i++
                continue
            }
            records.remove(key)
            count++
        }
        // Updated even when nothing was removed, so the next purge waits another full day.
        lastPurgeTime = currentTime()
        if (count != 0) {
            Log2.debug("WeatherCache", "purgeRecords: purged $count. Record count ${records.size}")
        }
    }

    private fun save() {
        Log2.debug("WeatherCache", "WeatherCache.save()")
        mainThread.assertThread()
        // Several save calls during a running save collapse into one follow-up run through
        // saveRequested.
        if (saveTask != null) {
            logMessage("save: Attempt to save while saving")
            saveRequested = true
            return
        }
        saveTask = SaveTask(collectDirtyRecords())
        saveTask!!.name = "myRunningSaveTask"
        saveTask!!.onFinishSignal.add2(saveFinishListener)
        saveTask!!.start()
    }

    fun scheduleValidation() {
        validateThread.scheduleRun()
    }

    /**
     * Serializes every given record and queues its file write in the constructor, so the JSON
     * reflects each record as it was when the task was created. File write errors are only logged
     * and do not set the record dirty again.
     */
    private inner class SaveTask(records: List<WeatherRecord>): BaseTask() {

        init {
            val n = records.size
            for (i in 0 until n) {
                val r = records[i]
                // Makes sure the cache directory exists before each record's file is written.
                FileHandle(weatherCachePath).mkdirs2()
                val fh = FileHandle(weatherCachePath + "/" + buildFileNameForRecord(r))
                val weatherJson = r.toJson()
                val json = JsonUtils.encode(weatherJson)

                val fileTask = TextTaskFactory.instance.createSaveTask(fh.path, json)
                fileTask.onFinishCallback = object : Task2.FinishCallback {
                    override fun onFinish(e: TaskEvent) {
                        val error = fileTask.error
                        if (error != null) {
                            Log2.error("WeatherCache.SaveTask, error...\n$error")
                        }
                    }
                }
                add(fileTask)
            }
            // The user weather state is written to user_weather.json only when its holder is
            // dirty, and the flag is cleared as that write is queued.
            val sh = WeatherManager.stateHolder
            val w = sh.isDirty()
            if (w) {
                sh.setDirty(false)
                val path = "$weatherCachePath/user_weather.json"
                val json = JsonUtils.encode(sh.userWeatherJson())
                val saveTask = TextTaskFactory.instance.createSaveTask(path, json)
                add(saveTask)
            }
        }

        override fun doStart() {
            // Announces the start on taskStartSignal before handing over to the base task's start.
            val event = TaskEvent(TaskEvent.TaskEventType.start())
            event.target = this
            taskStartSignal.dispatch(event)
            super.doStart()
        }
    }


}
