/*
 * Rewrites weather JSON timestamps by one computed offset to prepare debug data. Each function
 * copies objects into mutable maps, parses string timestamps with TimeUtils, adds the offset,
 * formats them back and wraps the maps in new JsonObject values. adjustCurrentDomStartTime shifts
 * downloadTime and updateTime by the gap between now and observationTime.
 * adjustForecastDomStartTime shifts every forecast interval, the series finish and the download
 * and update times by an offset derived from an hour-of-day value.
 */
package yo.lib.debug

import app.datetime.TimeUtils
import app.json2.JsonUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

object DebugWeatherUtil {

    /**
     * Shifts location weather json so that the observation timestamp matches now.
     * Usually this function is used to prepare weather data for debugging purposes.
     */
    @JvmStatic
    fun adjustCurrentDomStartTime(json: JsonObject, now: Long): JsonObject {
        val dom = json.toMutableMap()

        val timeMillis = TimeUtils.parseTimestamp(JsonUtils.getString(JsonUtils.getObject(json, "observationTime"), "value"))
        // E.g. observation at 10:00 and now at 12:30 gives a shift of +2.5 h, added to
        // downloadTime and updateTime.
        val shift = now - timeMillis

        JsonUtils.putString(dom, "downloadTime", TimeUtils.formatTimestamp(
            TimeUtils.parseTimestamp(JsonUtils.getString(json, "downloadTime")) + shift)
        )

        val updateTimeMillis = TimeUtils.parseTimestamp(JsonUtils.getString(JsonUtils.getObject(json, "updateTime"), "value")) + shift
        // checkNotNull requires the updateTime object to exist, otherwise IllegalStateException is
        // thrown.
        val updateTimeM = checkNotNull(JsonUtils.getObject(json, "updateTime")).toMutableMap()
        JsonUtils.putString(updateTimeM,  "value", TimeUtils.formatTimestamp(updateTimeMillis))
        dom.put("updateTime", JsonObject(updateTimeM))

        return JsonObject(dom)
    }

    /**
     * Shifts the forecast intervals and time stamps of location weather json by one common offset.
     * Usually this function is used to prepare weather data for debugging purposes.
     */
    @JvmStatic
    fun adjustForecastDomStartTime(domm: JsonObject?, dayPartHours: Float): JsonObject? {
        // A null input returns null without touching anything.
        if (domm == null) return null
        val dom = domm.toMutableMap()
        val source = checkNotNull(JsonUtils.getObject(domm, "intervals"))
        val dataSeriesM = source.toMutableMap()
        dom.put("intervals", JsonObject(dataSeriesM))

        // A missing intervals object or interval array throws; an empty array fails at
        // intervals[0] below.
        val intervals = checkNotNull(JsonUtils.getArray(source, "interval"))
        val allIntervals = intervals.toMutableList()

        allIntervals.clear()
        JsonUtils.putArray(dataSeriesM, "interval", JsonArray(allIntervals))

        val firstIntervalStart = TimeUtils.parseTimestamp(JsonUtils.getString(intervals[0] as JsonObject, "start"))


        // Takes the day start of the time hoursToTime gives for dayPartHours, and its distance
        // from the first interval's day start.
        val start = TimeUtils.toDayStart(TimeUtils.hoursToTime(dayPartHours))
        val dis = start - TimeUtils.toDayStart(firstIntervalStart)
        // Subtracts the hours as milliseconds; e.g. dis of 2 days (172,800,000 ms) with
        // dayPartHours 6 (21,600,000 ms) gives 151,200,000 ms, a 42 h shift.
        val offset = dis - (dayPartHours * 3600000L).toLong()

        // Every interval gets the same offset on start and, only when present, on finish.
        intervals.forEach { intervalElement ->
            val interval = intervalElement as JsonObject
            val originalStart = TimeUtils.parseTimestamp(JsonUtils.getString(interval, "start"))
            val start = originalStart + offset
            val intervalM = interval.toMutableMap().also { allIntervals += JsonObject(it) }
            JsonUtils.putString(intervalM, "start", TimeUtils.formatTimestamp(start))
            val finish = JsonUtils.getString(interval, "finish")
            if (finish != null) {
                JsonUtils.putString(intervalM, "finish", TimeUtils.formatTimestamp(TimeUtils.parseTimestamp(finish) + offset))
            }
        }
        // downloadTime and the series finish move by the same offset as the intervals.
        JsonUtils.putString(dom, "downloadTime", TimeUtils.formatTimestamp(TimeUtils.parseTimestamp(JsonUtils.getString(domm, "downloadTime")) + offset))
        JsonUtils.putString(dataSeriesM, "finish", TimeUtils.formatTimestamp(TimeUtils.parseTimestamp(JsonUtils.getString(source, "finish")) + offset))

        val updateTimeMillis = TimeUtils.parseTimestamp(JsonUtils.getString(JsonUtils.getObject(domm, "updateTime"), "value")) + offset
        val updateTime = checkNotNull(JsonUtils.getObject(domm, "updateTime")).toMutableMap()
        JsonUtils.putString(updateTime,  "value", TimeUtils.formatTimestamp(updateTimeMillis))
        dom.put("updateTime", JsonObject(updateTime))

        // lastUpdateTime and nextUpdateTime follow the updateTime pattern and checkNotNull
        // requires both objects.
        val lastUpdateMillis = TimeUtils.parseTimestamp(JsonUtils.getString(JsonUtils.getObject(domm, "lastUpdateTime"), "value")) + offset
        val lastUpdateM = checkNotNull(JsonUtils.getObject(domm, "lastUpdateTime")).toMutableMap()
        JsonUtils.putString(lastUpdateM,  "value", TimeUtils.formatTimestamp(lastUpdateMillis))
        dom.put("lastUpdateTime", JsonObject(lastUpdateM))

        val nextUpdateMillis = TimeUtils.parseTimestamp(JsonUtils.getString(JsonUtils.getObject(domm, "nextUpdateTime"), "value")) + offset
        val nextUpdateTimeM = checkNotNull(JsonUtils.getObject(domm, "nextUpdateTime")).toMutableMap()
        JsonUtils.putString(nextUpdateTimeM,  "value", TimeUtils.formatTimestamp(nextUpdateMillis))
        dom.put("nextUpdateTime", JsonObject(nextUpdateTimeM))

        return JsonObject(dom)
    }
}
