/*
 * Maps a CurrentWeather to an icon in two steps: pickWeatherId reduces the sky state to a string
 * id by priority (thunderstorm, then rain/hail or snow by intensity, then fog, then visibility,
 * then cloud cover), and convertForDayTime turns that id into a WeatherIcon constant.
 * pickForDayTime chains the two, and no state is kept between calls.
 */
package yo.lib.gl.ui.weather

import app.config2.Log2
import weather.CurrentWeather

class WeatherIconPicker {

    /**
     * Returns sky id based on `currentWeather`.
     */
    fun pickWeatherId(currentWeather: CurrentWeather?): String? {
        // No weather yields null rather than "unsupported", and convertForDayTime maps null to -1,
        // so callers see -1 instead of the UNSUPPORTED icon.
        if (currentWeather == null || !currentWeather.hasWeather) return null
        val sky = currentWeather.sky
        val x = sky.clouds.value
        val precipMode = sky.precipitation.mode
        val fogMode = sky.fog.type
        val storm = sky.thunderstorm.value
        // A thunderstorm outranks every other value; for example, a storm with heavy snow still
        // gives "thunderstorm".
        if (storm) {
            return "thunderstorm"
        }
        val intensity = sky.precipitation.intensity
        // Hail shares the rain ids. Any intensity other than light, regular, unknown or heavy
        // falls through to "unsupported", and a null intensity is also logged.
        if ("rain" == precipMode || "hail" == precipMode) {
            if ("light" == intensity) {
                return "lightRain"
            }
            if (intensity == "regular" || intensity == "unknown") {
                return "rain"
            }
            if ("heavy" == intensity) {
                return "heavyRain"
            }
            if (intensity == null) {
                Log2.log("SkyBitmapPicker, rain intensity missing")
            }
            return "unsupported"
        }
        if ("snow" == precipMode) {
            if ("light" == intensity) {
                return "lightSnow"
            }
            if (intensity == "regular" || intensity == "unknown") {
                return "snow"
            }
            if ("heavy" == intensity) {
                return "heavySnow"
            }
            if (intensity == null) {
                Log2.log("SkyBitmapPicker, rain intensity missing")
            }
            return "unsupported"
        }
        // Any non-null fog type counts as mist and is checked before visibility, so fog with 500
        // visibility gives "mist", not "thickMist".
        if (fogMode != null) {
            return "mist"
        }
        val visibility = currentWeather.visibility.value.distance
        // A NaN distance skips this check; for example, 800 gives "thickMist", while 1000 does
        // not.
        if (!java.lang.Float.isNaN(visibility) && visibility < 1000) {
            // Low visibility is treated as thick mist
            return "thickMist"
        }
        // Rain, hail and snow have already returned here, so any other mode except null or "no"
        // gives "unsupported" before cloud cover is looked at.
        if (precipMode != null && "no" != precipMode) {
            Log2.logWarning("WeatherIconPicker, precipMode missing")
            return "unsupported"
        }
        if ("clear" == x) {
            return "clear"
        }
        if ("fair" == x) {
            return "fair"
        }
        if ("partlyCloudy" == x) {
            return "partlyCloudy"
        }
        if ("mostlyCloudy" == x) {
            return "mostlyCloudy"
        }
        // The "overcast" cloud value becomes the id "cloudy"; a null or unknown cloud value gives
        // "unsupported".
        return if ("overcast" == x) {
            "cloudy"
        } else "unsupported"
    }

    /**
     * Returns the weather icon index for the current weather.
     * @param isNight active night time of the day for the location
     */
    fun pickForDayTime(currentWeather: CurrentWeather?, isNight: Boolean): Int {
        val id = pickWeatherId(currentWeather)
        return convertForDayTime(id, isNight)
    }

    /**
     * Only clear, fair, partlyCloudy and mostlyCloudy have night variants, so every other id
     * ignores isNight. Any unlisted id, including "unsupported", maps to WeatherIcon.UNSUPPORTED.
     */
    fun convertForDayTime(id: String?, isNight: Boolean): Int {
        if (id == null) return -1
        if ("clear" == id) {
            return if (isNight) WeatherIcon.CLEAR_NIGHT else WeatherIcon.CLEAR
        }
        if ("fair" == id) {
            return if (isNight) WeatherIcon.FAIR_NIGHT else WeatherIcon.FAIR
        }
        if ("partlyCloudy" == id) {
            return if (isNight) WeatherIcon.PARTLY_CLOUDY_NIGHT else WeatherIcon.PARTLY_CLOUDY
        }
        if ("mostlyCloudy" == id) {
            return if (isNight) WeatherIcon.MOSTLY_CLOUDY_NIGHT else WeatherIcon.MOSTLY_CLOUDY
        }
        if ("cloudy" == id) {
            return WeatherIcon.OVERCAST
        }
        if ("mist" == id) {
            return WeatherIcon.FOG
        }
        if ("thickMist" == id) {
            return WeatherIcon.THICK_MIST
        }
        if ("thunderstorm" == id) {
            return WeatherIcon.THUNDERSTORM
        }
        if ("lightRain" == id) {
            return WeatherIcon.LIGHT_RAIN
        }
        if ("rain" == id) {
            return WeatherIcon.RAIN
        }
        if ("heavyRain" == id) {
            return WeatherIcon.HEAVY_RAIN
        }
        if ("lightSnow" == id) {
            return WeatherIcon.LIGHT_SNOW
        }
        if ("snow" == id) {
            return WeatherIcon.SNOW
        }
        if ("heavySnow" == id) {
            return WeatherIcon.HEAVY_SNOW
        }
        return if ("unsupported" == id) {
            WeatherIcon.UNSUPPORTED
        } else WeatherIcon.UNSUPPORTED
    }

    fun dispose() {}

    companion object {
        const val INDEX_LOCK = 22
    }
}
