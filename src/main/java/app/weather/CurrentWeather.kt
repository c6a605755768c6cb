/*
 * Holds one current-weather snapshot for a location, request and provider. readWeatherData applies
 * the incoming JSON to the held Weather object, takes modelId from provider/id and sets
 * hasWeatherData. writeWeatherModel writes that same object into a map. newInstance copies the ids
 * and a clone of the data.
 */
package app.weather

import app.config2.ErrorReporter
import app.json.JsonConverter
import app.json2.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import weather.CurrentWeather as Weather

class CurrentWeather(locationId: String, requestId: String, providerId: String)
  : CurrentWeatherRecord(locationId, requestId, providerId) {

  var data: Weather = Weather()

  override val currentWeather: Weather
    get() = data

  override fun toString(): String =
      "${super.toString()}: location=$locationId, request=$requestId, provider=$providerId," +
          " have = ${data.hasWeather}"

  override fun writeWeatherModel(map: MutableMap<String, JsonElement>) {
    data.toMap(map)
  }

  override fun newInstance(): WeatherRecord {
    val clone = CurrentWeather(locationId, requestId, providerId)
    clone.data = data.clone() as Weather
    return clone
  }

  override fun readWeatherData(json: JsonObject?) {
    if (json == null) return

    // Intervals belong to forecast records, so their presence is reported with the request id and
    // full JSON, and reading then goes on as usual.
    if (json["intervals"]?.let { JsonConverter.asObject(it) } != null) {
      ErrorReporter.put("requestId", requestId)
      ErrorReporter.put("jsonWeather", JsonUtils.toJsonString(json))
      ErrorReporter.report(IllegalStateException("Current weather includes intervals"))
    }
    // Stays null when "provider" or its "id" is absent.
    modelId = json["provider"]?.let { JsonConverter.asObject(it) }
        ?.get("id")?.let { JsonConverter.asPrimitive(it) }?.content
    data.applyJson(json)
    hasWeatherData = true
  }
}
