package app.valrefen

import weather2.Weather

/**
 * Temperature of a forecast interval in degrees, or null when the interval has none.
 */
object IntervalTemperatures {
    @JvmStatic
    fun temperatureOf(weather: Weather): Float? {
        val value = weather.temperature.trim().toFloatOrNull() ?: return null
        return if (value.isNaN()) null else value
    }
}
