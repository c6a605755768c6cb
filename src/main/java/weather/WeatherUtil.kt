package weather

/**
 * Weather texts for lists (providers, stations).
 */
object WeatherUtil {
    @JvmStatic
    fun formatTemperature(weather: CurrentWeather, withLabel: Boolean, forceDegree: Boolean): String =
        WeatherFormatter.formatWeatherTemperature(weather, withLabel, forceDegree)
}
