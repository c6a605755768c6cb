package app.valrefen

import weather.ForecastInterval

/**
 * Temperature of a forecast interval in degrees Celsius, or null when the interval has none.
 */
object IntervalTemperatures {
    @JvmStatic
    fun temperatureOf(interval: ForecastInterval): Float? {
        val value = interval.weather.temperature.value
        return if (value.isNaN()) null else value
    }
}
