package app.weatheritem

import app.config2.AppContextHolder
import app.i18n.Localization
import app.math.HexUtil
import yo.lib.gl.ui.weather.WeatherIconPicker

/**
 * A kind of weather the user can report ("rain", "overcast", "partlyCloudy", "clear",
 * "thunderstorm", "snow"), with its title and icon; clear and partly cloudy have night icons.
 */
class WeatherItem(val key: String) {
    /**
     * The icon drawable; 0 means the app's large weather icon for the key.
     */
    var iconRes: Int = 0
    var isSelected = false
    private var isNight = false

    val title: String
        get() = Localization.translate(TITLES[key] ?: key)

    /**
     * Chooses the day or night look of the item.
     */
    fun setAvailable(isNight: Boolean) {
        this.isNight = isNight
    }

    /**
     * The drawable to show: iconRes when set, else the large weather icon of the key.
     */
    fun resolveIconRes(): Int {
        if (iconRes != 0) return iconRes
        val id = if (key == "overcast") "cloudy" else key
        val index = WeatherIconPicker().convertForDayTime(id, isNight)
        if (index < 0) return 0
        val context = AppContextHolder.getContext()
        return context.resources.getIdentifier("weather_icons_large_" + HexUtil.padTwoDigits(index), "drawable", context.packageName)
    }

    override fun toString(): String {
        return "WeatherItem(key=$key, selected=$isSelected)"
    }

    companion object {
        private val TITLES = mapOf(
            "rain" to "Rain",
            "overcast" to "Overcast",
            "partlyCloudy" to "Partly cloudy",
            "clear" to "Clear",
            "thunderstorm" to "Thunderstorm",
            "snow" to "Snow"
        )
    }
}
