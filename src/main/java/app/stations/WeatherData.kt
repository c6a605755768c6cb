package app.stations

import yo.lib.gl.ui.weather.WeatherIcon

/**
 * The weather shown in a provider or station row: the temperature text and the weather icon
 * index (an offset from the default icon resource, WeatherIcon.UNSUPPORTED while unknown).
 * A null temperature means there is nothing to show.
 */
class WeatherData {
    @JvmField
    var temperature: String? = null

    @JvmField
    var icon: Int = WeatherIcon.UNSUPPORTED

    /** The temperature text, as a station row reads it. */
    var description: String?
        get() = temperature
        set(value) {
            temperature = value
        }

    /** The temperature text, as the map badge reads it. */
    var textBadge: String?
        get() = temperature
        set(value) {
            temperature = value
        }

    var text: String?
        get() = temperature
        set(value) {
            temperature = value
        }

    var name: String?
        get() = temperature
        set(value) {
            temperature = value
        }

    var iconRes: Int
        get() = icon
        set(value) {
            icon = value
        }

    var iconIndex: Int
        get() = icon
        set(value) {
            icon = value
        }

    override fun toString(): String {
        return "temperature=$temperature, icon=$icon"
    }
}
