package app.weather

/**
 * A weather record of the current weather ("current" request): the weather at the location now.
 */
abstract class CurrentWeatherRecord(locationId: String, requestId: String, providerId: String)
  : WeatherRecord(locationId, requestId, providerId) {

  abstract val currentWeather: weather.CurrentWeather
}
