/*
 * Loads the cached user weather JSON from disk, with retry enabled, and passes it to
 * WeatherManager's state holder.
 */
package app.weather

import app.json2.JsonDiskLoadTask
import kotlinx.serialization.json.JsonObject
import weather.WeatherManager

class UserWeatherStore : JsonDiskLoadTask("cache://weather/user_weather.json") {
  init {
     setRetryEnabled(true)
  }

  override fun onLoaded(mpJson: JsonObject) {
    WeatherManager.stateHolder.readJson(mpJson)
  }
}
