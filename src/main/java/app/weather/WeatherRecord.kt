/*
 * Base for a cached weather record. It holds location, request and provider ids, download and
 * success times as ISO strings, the HTTP max-age, an error and a station, and round-trips them
 * through JSON. Subclasses supply the weather payload through readWeatherData and
 * writeWeatherModel, and an empty instance through newInstance, which clone fills with the common
 * fields. Freshness and expiry follow from the success time plus cacheAgeSec, while needsUpdate
 * uses fixed periods per request kind. Times set through the setters are clamped so none lies more
 * than a second in the future.
 */
package app.weather

import app.config2.Drawables
import app.config2.ErrorReporter
import app.datetime.TimeUtils
import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.RsError

abstract class WeatherRecord(locationId: String, requestId: String, val providerId: String): Cloneable  {

    companion object RecordUtil {
        /**
         * Returns null for null, otherwise a copy built by clone.
         */
        fun copyRecord(r: WeatherRecord?): WeatherRecord? {
            return if (r != null) {
                r.clone() as WeatherRecord
            } else null
        }

        fun formatTime(timeMillis: Long): String? {
            return TimeUtils.formatMillis(timeMillis)
        }
    }

    var locationId = locationId
        private set
    var requestId = requestId
        private set

    private var successfulDownloadTime: String? = null
    private val successfulDownloadMillis: Long get() {
        // Zero when the success time is null or empty.
        val time = successfulDownloadTime ?: return 0
        return if (time == "") 0 else TimeUtils.parseMillis(time)
    }
    var downloadTime: String? = null
        /**
         * Every assignment, including those from readJson and clone, passes through normalizeTime.
         */
        private set(value) {
            field = normalizeTime(value)
        }
    val downloadTimeMillis: Long get() {
        val timeIso8601 = downloadTime
        return  if (timeIso8601 == null) 0 else if (timeIso8601 == "") 0 else TimeUtils.parseMillis(timeIso8601)
    }
    @JvmField
    var expireAgeSec: Int = 0
    @JvmField
    var error: RsError? = null
    @JvmField
    var stationId: String? = null
    var modelId: String? = null
    @JvmField
    var dirty = false
    val cacheAgeSec: Long get() {
        // An unknown max-age (-1) gives 1800 seconds; any other value gets 65 seconds added, so
        // 600 becomes 665.
        if (expireAgeSec == -1) return 30 * 60L
        val result = expireAgeSec + 65L
        if (result == -1L) return 30 * 60L
        return result
    }
    val expireTime: Long get() {
        // Zero when there was no successful download; otherwise the success time plus cacheAgeSec
        // in milliseconds, so a success at T with max-age 600 expires at T + 665,000.
        if (successfulDownloadTime == null) return 0L
        return TimeUtils.parseMillis(successfulDownloadTime!!) + cacheAgeSec * 1000
    }
    @JvmField
    var hasWeatherData: Boolean = false

    /**
     * True while the record is fresh: downloaded successfully and its cache age not yet over.
     */
    val isUpdated: Boolean get() {
        val expire = expireTime
        return expire != 0L && TimeUtils.nowMillis() <= expire
    }

    private fun normalizeTime(timeIso8601: String?): String? {
        // a time more than a second in the future is replaced by the current time
        val nowMillis = TimeUtils.nowMillis()
        // Null or empty times pass through unchanged; with now at N, a time at N+800 ms is kept
        // and one at N+5000 ms becomes N.
        val downloadTimeMillis = if (timeIso8601 == null) 0L else if (timeIso8601 == "") 0L else TimeUtils.parseMillis(timeIso8601)
        return if (downloadTimeMillis == 0L || downloadTimeMillis <= nowMillis + 1000) timeIso8601 else TimeUtils.formatMillis(nowMillis)
    }

    private fun setSuccessfulDownloadTime(v: String?) {
        successfulDownloadTime = normalizeTime(v)
    }

    fun setDownloadTimeMillis(timeMillis: Long) {
        downloadTime = RecordUtil.formatTime(timeMillis)
    }

    fun setSuccessfulDownloadMillis(millis: Long) {
        setSuccessfulDownloadTime(RecordUtil.formatTime(millis))
    }

    /**
     * clone copies the download times, max-age, error, station and data flag onto the instance
     * returned here.
     */
    protected abstract fun newInstance(): WeatherRecord

    public override fun clone(): Any {
        val r = newInstance()
        r.downloadTime = downloadTime
        r.setSuccessfulDownloadTime(successfulDownloadTime)
        r.expireAgeSec = expireAgeSec
        r.error = error
        r.stationId = stationId
        r.hasWeatherData = hasWeatherData
        return r
    }

    abstract fun writeWeatherModel(json: MutableMap<String, JsonElement>)
    protected abstract fun readWeatherData(json: JsonObject?)

    /**
     * Reads the record from its cache json
     * @param json
     */
    fun readJson(json: JsonObject?) {
        // Reports and returns at the first missing locationId or unexpected requestId; fields
        // assigned before that point keep their new values and all later fields keep their old
        // ones.
        var locationId = JsonUtils.getString(json, "locationId")
        if (locationId == null) {
            ErrorReporter.logEntry.report(IllegalStateException("locationId missing in weatherJson"))
            return
        }
        this.locationId = locationId
        var requestId = JsonUtils.getStringOr(json, "requestId", "")
        if (requestId == null) {
            ErrorReporter.logEntry.report(IllegalStateException("requestId missing in weatherJson"))
            return
        }
        this.requestId = requestId
        val requestOk = "current" == requestId || "forecast" == requestId || "nowcasting" == requestId
        if (!requestOk) {
            ErrorReporter.logEntry.run {
                put("requestId", requestId)
                report(IllegalStateException("unexpected requestId"))
            }
            return
        }
        var weatherJson: JsonObject?
        var weatherJsonElement = json?.get("weather")
        if (weatherJsonElement != null) {
            weatherJson = weatherJsonElement.jsonObject
        }
        else {
            weatherJson = json?.get("weatherModel")?.jsonObject
        }
        hasWeatherData = weatherJson != null
        if (weatherJson != null) {
            readWeatherData(weatherJson)
        }

        setSuccessfulDownloadTime(JsonUtils.getString(json, "successfulDownloadTime"))
        downloadTime = JsonUtils.getString(json, "downloadTime")
        expireAgeSec = JsonUtils.getInt(json, "expireAgeSec", 0)
        val errorJson = JsonUtils.getObject(json, "error")
        errorJson?.let {
            error = Drawables.errors.read(it)
        }
        stationId = JsonUtils.getString(json, "stationId")
    }

    fun loadWeatherModel(json: JsonObject?) {
        // Reads only the payload and leaves hasWeatherData and the common fields untouched.
        readWeatherData(json)
    }

    fun needsUpdate(): Boolean {
        // True when there is no successful download time. Otherwise the success time's age is
        // compared with one hour for "current" and eight hours for "forecast", so a forecast
        // fetched nine hours ago needs an update. Any other requestId, including "nowcasting",
        // throws, but only once a success time exists.
        val nowMillis = TimeUtils.nowMillis()
        val downloadTimeMillis = successfulDownloadMillis
        if (downloadTimeMillis == 0L) {
            return true;
        }
        val UPDATE_PERIOD_MILLIS = if ("current" == requestId) 60 * 60 * 1000L else 8 * 60 * 60 * 1000L
        if ("current" != requestId && "forecast" != requestId) {
            throw IllegalStateException("Unexpected requestId=$requestId")
        }
        return nowMillis - downloadTimeMillis > UPDATE_PERIOD_MILLIS
    }

    fun isExpired(): Boolean {
        val expireTime = expireTime
        // When TimeUtils.isUnset reports the expire time as unset, the record counts as not
        // expired.
        val isUnset = TimeUtils.isUnset(expireTime)
        if (isUnset) {
            return false
        }
        return TimeUtils.nowMillis() > expireTime
    }

    fun toJson(): JsonObject {
        // Builds a new map on each call; the payload goes under "weather", the key that readJson
        // checks first.
        val json = mutableMapOf<String, JsonElement>()
        writeAll(json)
        return JsonObject(json)
    }

    fun interface RecordCallback {
        fun onRecordReady(r: WeatherRecord?)
    }

    private fun writeAll(json: MutableMap<String, JsonElement>) {
        // The payload is written only when hasWeatherData is true, so a record created without
        // data round-trips with only its common fields.
        if (hasWeatherData) {
            val weatherJson = mutableMapOf<String, JsonElement>()
            writeWeatherModel(weatherJson)
            json["weather"] = JsonObject(weatherJson)
        }
        writeCommonFields(json)
    }

    private fun writeCommonFields(json: MutableMap<String, JsonElement>) {
        JsonUtils.putString(json, "locationId", locationId)
        JsonUtils.putString(json, "requestId", requestId)
        JsonUtils.putString(json, "successfulDownloadTime", successfulDownloadTime)
        JsonUtils.putString(json, "downloadTime", downloadTime)
        JsonUtils.putInt(json, "expireAgeSec", expireAgeSec)
        // The error object is written only when an error is set, and readJson restores it only
        // when present.
        error?.let {
            val errorJson = mutableMapOf<String, JsonElement>()
            Drawables.errors.write(it, errorJson)
            json["error"] = JsonObject(errorJson)
        }
        JsonUtils.putString(json, "stationId", stationId)
    }


}
