/*
 * Parses a forecast made of consecutive intervals and serializes it back. update reads url,
 * modelId, link and updateTime from one object, and the "intervals/interval" array from linksJson.
 * It links the entries through next and sets each interval's end to the following interval's
 * start. The last interval ends at its own "finish". ForecastInterval objects come from
 * intervalCache, and update resets cacheTail to 0, so a new parse reuses and overwrites the
 * objects from the previous one. Intervals that run backwards, or that are longer than a day, are
 * reported to ErrorReporter.
 */
package app.weather

import app.config2.ErrorReporter
import app.config2.Log2
import app.data2.LongEntity
import app.data2.NamedStringEntity
import app.datetime.DateRange
import app.datetime.TimeUtils
import app.json.JsonConverter
import app.json2.JsonUtils
import app.precipitation.ZoneInfo
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import weather.ForecastInterval
import weather.WeatherFormatter

class ForecastWeather(locationId: String, requestId: String, providerId: String)
  : WeatherRecord(locationId, requestId, providerId) {

  /**
   * Replaced only when an update yields at least one usable interval.
   */
  var intervals: List<ForecastInterval> = ArrayList()
    private set
  /**
   * Pool of interval objects kept across updates, where cacheTail counts how many have been handed
   * out since update last reset it.
   */
  private var intervalCache = ArrayList<ForecastInterval>()
  private var cacheTail = 0

  private var url: String? = null
  var link: ZoneInfo? = null
    private set
  private var updateTime: LongEntity? = null
  var endTime: Long = 0
    private set
  private var timeRange: DateRange? = null
  private var finish: String? = null

  /**
   * Returns 0 when no updateTime has been parsed.
   */
  val updateTimeValue: Long
    get() = updateTime?.value ?: 0L

  // gets interval from the cache or if there are none, creates a new one
  private fun nextIntervalFromCache(): ForecastInterval {
    val result = if (cacheTail < intervalCache.size) {
      val result = intervalCache[cacheTail]
      // A reused interval must not keep its link from an earlier chain, since update sets next
      // only on intervals that have a successor.
      result.next = null
      result
    } else ForecastInterval().apply { intervalCache.add(this) }
    cacheTail++
    return result
  }

  // creates weather interval record by parsing a json object
  private fun parseInterval(json: JsonObject): ForecastInterval {
    val result = nextIntervalFromCache()
    val startStr = JsonUtils.getString(json, "start")
    // An absent "start" string throws, with the interval JSON in the message.
    result.start = startStr?.let { TimeUtils.parseTime(startStr) }
        ?: throw RuntimeException("start missing, n...\n" + JsonUtils.toJsonString(json))
    result.weather.applyJson(json)

    // compute missing precipitation data
    JsonUtils.getObject(json, "sky/precipitation")?.let {
      val precipitation = result.weather.sky.precipitation
      JsonUtils.getObject(it, "amount")?.let { amountJson ->
        // intensity and rate from the amount
        if (JsonUtils.getString(amountJson, "value") != null) {
          // The string check skips absent values, and a NaN result is skipped too. For example, an
          // amount of 2.5 sets rate to 2.5, and sets intensity only if the JSON left it null.
          val amount = JsonUtils.getFloat(amountJson, "value")
          if (!amount.isNaN()) {
            if (precipitation.intensity == null)
              precipitation.intensity = WeatherFormatter.precipitationIntensity(amount)
            precipitation.rate = amount
          }
        }
      }
    }

    result.weather.invalidateAndNotify()
    return result
  }

  private fun appendIntervals(json: MutableList<JsonElement>) {
    intervals.forEachIndexed { index, interval ->
      val data = mutableMapOf<String, JsonElement>()
      JsonUtils.putString(data, "start", TimeUtils.formatTime(interval.start))
      interval.weather.toMap(data)
      // Only the last interval carries "finish", which is where update reads the final end time
      // back from.
      if (index == intervals.lastIndex) JsonUtils.putString(data, "finish", finish)
      json.add(JsonObject(data))
    }
  }

  fun setUrl(url: String?) {
    this.url = url
  }

  // linksJson is the object the intervals are read from, typically the same as json;
  // all other fields are read from json

  fun updateFrom(json: JsonObject?) {
    update(json, json)
  }

  fun updateFromSources(json: JsonObject?, linksJson: JsonObject?) {
    // A null linksJson falls back to json, which makes this the same as updateFrom.
    update(json, linksJson ?: json)
  }

  private fun update(json: JsonObject?, linksJson: JsonObject?) {
    if (json == null) return
    url = json["url"]?.let { JsonConverter.asPrimitive(it) }?.content
    modelId = JsonUtils.getString(JsonUtils.getObject(json, "provider"), "id")
    link = ZoneInfo().apply {
      parseJson(JsonUtils.getObject(json, "link"))
    }
    updateTime = LongEntity().apply {
      parseJson(JsonUtils.getObject(json, "updateTime"))
    }

    // parses the forecast intervals; each interval ends where the next one starts
    val intervalsJson = JsonUtils.getObject(linksJson, "intervals")
    // Without an interval array, only the header fields above change, and intervals and
    // hasWeatherData keep their old values.
    val intervalsJsonArray = JsonUtils.getArray(intervalsJson, "interval") ?: return

    // Must come before parsing, or the pool would keep growing with every update.
    cacheTail = 0
    val output = ArrayList<ForecastInterval>()
    var prevInterval: ForecastInterval? = null
    var intervalJson: JsonObject? = null
    var isFirstInterval = true
    for (index in 0 until intervalsJsonArray.size) {
      // The cast throws if an entry is not a JSON object.
      intervalJson = intervalsJsonArray[index] as JsonObject
      // skip intervals that have an 'unknown' element
      if (JsonUtils.getString(intervalJson, "unknown") != null) continue
      val newInterval = parseInterval(intervalJson)
      newInterval.requestId = requestId
      newInterval.updateTime = updateTime?.value ?: 0L
      // A skipped interval has still taken a cache slot, but it never joins output.
      if (TimeUtils.isMissing(newInterval.start)) continue
      if (prevInterval != null) {
        // 24*60*60*1000 is 86,400,000 ms. A start 26 hours after the previous one is reported
        // unless the provider is "owm", but it is still kept.
        if (newInterval.start - prevInterval.start > 24 * 60 * 60 * 1000 &&
            providerId != "owm") {
          // report intervals longer than one day
          ErrorReporter.put("url", url)
          ErrorReporter.put("interval.start", TimeUtils.formatTimeLog(newInterval.start))
          ErrorReporter.put("prevInterval.start", TimeUtils.formatTimeLog(prevInterval.start))
          ErrorReporter.put("location", locationId)
          ErrorReporter.put("provider", providerId)
          ErrorReporter.report(IllegalStateException("unexpectedly long interval"))
        }
        // add the missing end time to the previous interval
        prevInterval.end = newInterval.start

        // the previous interval ends before it starts: drop it and report
        if (prevInterval.end < prevInterval.start) {
          output.remove(prevInterval)
          ErrorReporter.put("url", url)
          ErrorReporter.put("json", JsonUtils.toJsonString(json))
          ErrorReporter.putInt("index", index)
          ErrorReporter.put("provider", providerId)
          ErrorReporter.put("from", TimeUtils.formatTimeLog(prevInterval.start))
          ErrorReporter.put("to", TimeUtils.formatTimeLog(prevInterval.end))
          ErrorReporter.report(IllegalStateException("ForecastWeatherRecord interval, from > to"))
        }
        prevInterval.next = newInterval
        if (isFirstInterval) isFirstInterval = false
      }
      output.add(newInterval)
      prevInterval = newInterval
    }
    // intervalJson is null only when the array is empty.
    intervalJson ?: return
    // Returns if every entry was skipped, since output is then empty.
    val firstInterval = output.firstOrNull() ?: return
    if (prevInterval != null)
      // intervalJson is the array's last entry, which may be one that was skipped.
      prevInterval.end = TimeUtils.parseTime(JsonUtils.getString(intervalJson, "finish"))
    else prevInterval = firstInterval

    // update time range and this object's validity time
    intervals = output
    // prevInterval is non-null here because output has at least one entry. Note that intervals has
    // already been replaced even if this check returns early.
    if (TimeUtils.isMissing(firstInterval.start) || TimeUtils.isMissing(prevInterval!!.end)) {
      Log2.i(
          "ForecastWeather.update(), start or end time is missing")
      return
    }
    // The range runs from the first interval's start to the last interval's end.
    timeRange = DateRange(firstInterval.start, prevInterval.end)
    finish = JsonUtils.getString(intervalsJson, "finish")
    // endTime comes from the intervals-level "finish", not from the last interval's own "finish"
    // used at 212.
    endTime = TimeUtils.parseTime(finish)
    hasWeatherData = true
  }

  // returns a copy of this record
  override fun newInstance(): WeatherRecord {
    val clone = ForecastWeather(locationId, requestId, providerId)
    // The list is new but holds the same ForecastInterval objects, and intervalCache below is
    // copied the same way.
    clone.intervals = ArrayList(intervals)
    clone.modelId = modelId
    clone.link = link
    clone.updateTime = updateTime
    clone.endTime = endTime
    if (timeRange != null)
      // A fresh DateRange, so the clone does not share this object's timeRange.
      clone.timeRange = DateRange(timeRange!!.start, timeRange!!.end)
    clone.cacheTail = cacheTail
    clone.intervalCache = ArrayList(intervalCache)
    clone.finish = finish
    clone.url = url
    return clone
  }

  /**
   * Forecast JSON carries its intervals in the same object, so the single-source update is used.
   */
  override fun readWeatherData(json: JsonObject?) = updateFrom(json)

  override fun toString(): String {
    return "${super.toString()}: location=$locationId, request=$requestId, " +
        "provider=$providerId, hasWeather=${intervals.isNotEmpty()}"
  }

  override fun writeWeatherModel(map: MutableMap<String, JsonElement>) {
    // The provider id written here is providerId, not the parsed modelId.
    JsonUtils.putObject(map, "provider", NamedStringEntity(providerId, "id").toJson())
    link?.run { JsonUtils.putObject(map, "link", toJson()) }
    updateTime?.run { JsonUtils.putObject(map, "updateTime", toJson()) }

    // Marks the layout as intervals, followed by the "intervals" object holding the "interval"
    // array and "finish".
    JsonUtils.putString(map, "format", "intervals")
    val intervalsJson = mutableListOf<JsonElement>()
    appendIntervals(intervalsJson)
    JsonUtils.putObject(map, "intervals", JsonObject(
        mutableMapOf<String, JsonElement>().apply {
          // intervals
          JsonUtils.putArray(this, "interval", JsonArray(intervalsJson))

          // finish
          JsonUtils.putString(this, "finish", finish)
        }))
    JsonUtils.putString(map, "url", url)
  }
}
