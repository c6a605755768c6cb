/*
 * Turns a CurrentWeather into display strings, one formatter per field. Each formatter checks
 * hasWeather, the field's error and, for some fields, isExpired, and returns "?" or an empty
 * string when the data can't be shown. Otherwise it uses Localization for labels and UnitFormatter
 * for values in the user's chosen units. A NaN value that has no error is sent to ErrorReporter
 * before falling back to "?". formatCompassDirection is shared by the wind and gust formatters,
 * and minutesSince drives formatAge, isRecent and ageMinutes; the object holds no state.
 */
package weather

import app.config2.ErrorReporter
import app.config2.Log2
import app.datetime.DateFormatUtils
import app.datetime.TimeUtils
import app.data2.FloatEntity
import app.i18n.Localization
import app.math.MathUtils
import app.precipitation.DewPoint as DewPointEntity
import app.precipitation.PressureTrend as PressureEntity
import app.precipitation.WeatherText as TextEntity
import app.precipitation.GustData as WindCondition
import app.precipitation.Wind as WindEntity
import app.precipitation.WindSpeed
import data.UnitFormatter
import data.UnitLabel
import kotlin.math.abs
import kotlin.math.floor

object WeatherFormatter {

  @JvmStatic
  fun compareIntensity(a: String?, b: String?): Int {
    // Ranks are light 1, regular 2, heavy 3, and 0 for anything else, including null. Comparing
    // "heavy" with "light" gives 3 - 1 = 2, so the result sorts weaker intensities first.
    return intensityRank(a) - intensityRank(b)
  }

  @JvmStatic
  fun formatDescription(weather: CurrentWeather): String {
    val param: TextEntity = weather.sky.text
    var description: String
    // Expiry is not checked here, so an expired description is still shown.
    if (param.error != null || !weather.hasWeather) {
      description = Localization.translate("Description") + " ?"
    } else {
      // A null value with no error throws instead of showing "?".
      description = param.value ?: throw IllegalStateException("param.value is null")
      // Raw text is shown as it is. Otherwise the translation is used, and the text is kept
      // unchanged when ConditionFormatter returns null.
      if (!param.isRaw) {
        val translation: String? = ConditionFormatter.translate(description)
        if (translation != null) {
          description = translation
        }
      }
    }
    return description
  }

  @JvmStatic
  fun formatDewPoint(weather: CurrentWeather): String {
    val dewPointParam: DewPointEntity = weather.dewPoint
    val label = Localization.translate("Dew point")
    // Unlike the description, the dew point becomes "?" once the weather has expired. The degree
    // sign is added here.
    return (if (dewPointParam.error != null || !weather.hasWeather || weather.isExpired) label + " ?" else "$label " + UnitFormatter.format("temperature", dewPointParam.value, false) + "°")
  }

  @JvmStatic
  fun formatFeelsLike(weather: CurrentWeather): String {
    val tem = weather.feelsLike
    // A NaN value also counts as unknown, while expiry is ignored.
    return "${Localization.translate("Feels like")} " + if (tem.error != null || !weather.hasWeather || tem.value.isNaN()) "?" else UnitFormatter.format("temperature", tem.value, false) + "°"
  }

  @JvmStatic
  fun formatForecastSource(providerId: String): String {
    var label = ""
    // The ifs don't exclude each other, but the ids differ, so at most one label is set; an
    // unknown id returns an empty string.
    if (providerId == "yrno") label = Localization.format("Forecast from {0}", "MET Norway")
    if (providerId == "nws") label = Localization.format("Forecast from {0}", "NWS")
    if (providerId == "owm") label = Localization.format("Forecast from {0}", "OWM")
    if (providerId == "foreca") label = Localization.format("Forecast from {0}", "Foreca")
    return label
  }

  @JvmStatic
  fun formatHumidity(weather: CurrentWeather): String {
    var hum = "?"
    val humidity: FloatEntity = weather.humidity
    if (humidity.error == null && weather.hasWeather) {
      // A NaN with no error is reported as a data fault and the text stays "?".
      if (humidity.value.isNaN()) {
        ErrorReporter.add("weather", weather.toString())
        ErrorReporter.report(IllegalStateException("Humidity is null"))
      } else {
        // The value is a fraction: 0.634 * 100 = 63.4, which rounds to "63%".
        val humidityInt: Int = MathUtils.round(humidity.value * 100)
        hum = "$humidityInt%"
      }
    }
    return "${Localization.translate("Humidity")} $hum"
  }

  @JvmStatic
  fun formatPressure(weather: CurrentWeather): String {
    val pressure: PressureEntity = weather.pressure
    // Read before the checks, so an early return leaves it unused.
    var pressureValue: Float = pressure.value
    if (pressure.error != null || !weather.hasWeather) return "?"
    if (pressureValue.isNaN()) {
      ErrorReporter.add("weather", weather.toString())
      ErrorReporter.add("wind", pressure.toString())
      ErrorReporter.report(java.lang.IllegalStateException("pressure.value is NaN, but no error"))
      return "?"
    }
    // The "sea" setting swaps in the sea-level value. If that value is NaN, the result is "?" and
    // nothing is reported.
    if (UnitFormatter.getSettings().pressureReference == "sea") {
      pressureValue = pressure.valueSea
      if (pressureValue.isNaN()) return "?"
    }
    // No localized label is prefixed, unlike humidity or visibility.
    return UnitFormatter.format("pressure", pressureValue, true)
  }

  @JvmStatic
  fun formatGustDirection(weather: CurrentWeather): String {
    var dir = ""
    val wind: WindEntity = weather.wind
    if (weather.hasWeather && !weather.isExpired && wind.error == null) {
      val gust: WindCondition = wind.direction
      // A variable gust direction gives an empty string, whereas formatWindDirection shows
      // "Variable".
      dir = if (gust.isVariable) "" else formatCompassDirection(gust.degrees, true, false)
    }
    return dir
  }

  @JvmStatic
  fun formatTemperatureWithUnit(value: Float, withLabel: Boolean, forceDegree: Boolean): String {
    // A degree sign is added unless the settings hide unit suffixes, and forceDegree overrides
    // that setting. withLabel replaces the sign with the label of the configured temperature unit;
    // checkNotNull throws if no unit is set.
    var label = if (forceDegree || !UnitFormatter.getSettings().isUnitSuffixHidden) "°" else ""
    if (withLabel) {
      val unitSystem: String = checkNotNull(UnitFormatter.getSettings().unitFor("temperature"))
      label = UnitLabel.labelFor(unitSystem)
    }
    return "${UnitFormatter.format("temperature", value, false)}$label"
  }

  /**
   * Temperature rounded to whole degrees in °C, or in °F when asked, with a degree sign and no
   * regard to the unit settings; "?" while there is no weather.
   */
  @JvmStatic
  fun formatWeatherTemperatureDefault(weather: CurrentWeather, isFahrenheit: Boolean): String {
    val t = weather.temperature
    if (!weather.hasWeather || t.error != null || t.value.isNaN()) return "?"
    // 20 °C becomes 20 * 9 / 5 + 32 = 68; -40 stays -40. Math.round rounds halves up, so 20.5
    // gives 21 and -0.5 gives 0.
    val v = if (isFahrenheit) t.value * 9f / 5f + 32f else t.value
    return "${Math.round(v)}°"
  }

  @JvmStatic
  fun formatTemperatureFrom(
    weather: CurrentWeather,
    tem: FloatEntity,
    withLabel: Boolean,
    forceDegree: Boolean
  ): String {
    // The entity is passed separately so that any FloatEntity gets this weather's availability and
    // expiry checks. NaN is not checked here.
    return if (weather.hasWeather && !weather.isExpired && tem.error == null) {
      formatTemperatureWithUnit(tem.value, withLabel, forceDegree)
    } else {
      "?"
    }
  }

  @JvmStatic
  fun formatWeatherTemperature(
    weather: CurrentWeather,
    withLabel: Boolean,
    forceDegree: Boolean = false
  ): String {
    val temperature: FloatEntity = weather.temperature
    return formatTemperatureFrom(weather, temperature, withLabel, forceDegree)
  }

  @JvmStatic
  fun formatObservationTime(weather: CurrentWeather, withNowcasting: Boolean): String {
    val label = formatTimeLabel(weather, withNowcasting)
    val time: Long = weather.updateTime.value
    val age = formatAge(time)
    // Within an hour the age reads "Just now" and follows a colon; older ages follow a space.
    return if (isRecent(time)) "$label: $age" else "$label $age"
  }

  @JvmStatic
  fun formatTimeLabel(weather: CurrentWeather, withNowcasting: Boolean): String {
    val source: String? = weather.source
    var label: String
    if (source == "current") {
      label = Localization.translate("Observed")
      // "Observed" is kept only when a station id exists and no request is pending.
      if (weather.getStationId() == null || weather.hasPendingRequest()) {
        label = Localization.translate("Updated")
      }
    } else {
      // Only "forecast" gets "Forecast issued"; every other source that isn't "current", null
      // included, gets "Updated".
      label = if (source == "nowcasting" && withNowcasting) {
        Localization.translate("Updated")
      } else if (source == "forecast") {
        Localization.translate("Forecast issued")
      } else {
        Localization.translate("Updated")
      }
    }
    return label
  }

  @JvmStatic
  fun formatAge(time: Long): String {
    val minutes = minutesSince(time)
    var age = "?"
    if (minutes != -1L) {
      age = DateFormatUtils.formatElapsed(minutes)
      // Up to and including 60 minutes, "Just now" replaces the elapsed text.
      if (isRecent(time)) {
        age = Localization.translate("Just now")
      }
    }
    return age
  }

  @JvmStatic
  fun formatVisibility(weather: CurrentWeather): String {
    val visibility = weather.visibility.value
    val label = Localization.translate("Visibility")
    var value: String
    if (visibility.error != null || !weather.hasWeather) {
      value = "?"
    } else if (visibility.isUnlimited) {
      value = Localization.translate("Unlimited")
    } else {
      val distance: Float = visibility.distance
      var unit: String? = UnitFormatter.getSettings().unitFor("distance")
      // Short distances are shown in the smaller unit of the same system
      if (distance < 2000f) {
        // For example, a distance of 1500 with "mile" is shown in "foot", and with "km" in "m".
        // Other units are left unchanged.
        if (unit == "mile") {
          unit = "foot"
        } else if (unit == "km") {
          unit = "m"
        }
      }
      value = UnitFormatter.format("distance", distance, true, unit)
    }
    return "$label $value"
  }

  @JvmStatic
  fun formatCompassDirection(deg: Float, abbreviate: Boolean, allowCombined: Boolean): String {
    if (deg.isNaN()) return ""
    // The language code selects the fixed abbreviations below for pl, uk and hu.
    val lang: String? = Localization.toLanguageCode(Localization.language)
    var north: String = Localization.translate("North")
    if (abbreviate) {
      // An abbreviation is the first character of the translated word; substring throws if the
      // translation is empty.
      north = north.substring(0, 1)
      if (lang == "pl") {
        north = "N"
      } else if (lang == "uk") {
        north = "Пн"
      }
    }
    var south: String = Localization.translate("South")
    if (abbreviate) {
      south = south.substring(0, 1)
      if (lang == "pl") {
        south = "S"
      } else if (lang == "uk") {
        south = "Пд"
      }
    }
    var west: String = Localization.translate("West")
    if (abbreviate) {
      west = west.substring(0, 1)
      if (lang == "pl") {
        west = "W"
      } else if (lang == "hu") {
        west = "NY"
      }
    }
    var east: String = Localization.translate("East")
    if (abbreviate) {
      east = if (lang == "pl") "E" else east.substring(0, 1)
    }

    // The circle is split into 16 sectors of 22.5°, with north centred on 0°.
    val unitWidth = 22.5f
    // North covers deg below 11.25 or above 348.75, so it wraps around 0°.
    var bound = unitWidth / 2
    if (deg < bound || deg > 360 - bound) {
      return north
    }

    // Then look up the direction
    val separator: String? = if (abbreviate) "" else "-"
    bound += unitWidth
    // Without allowCombined, the three-part tests are skipped and their range falls to the next
    // test. For example, 30° is below 33.75 and gives NNE when combined, but gives NE (below
    // 56.25) otherwise.
    if (allowCombined && deg < bound) {
      return north + separator + north + separator + east
    }
    bound += unitWidth
    if (deg < bound) {
      return north + separator + east
    }
    bound += unitWidth
    if (allowCombined && deg < bound) {
      return east + separator + north + separator + east
    }
    bound += unitWidth
    if (deg < bound) {
      return east
    }
    bound += unitWidth
    if (allowCombined && deg < bound) {
      return east + separator + south + separator + east
    }
    bound += unitWidth
    if (deg < bound) {
      return south + separator + east
    }
    bound += unitWidth
    if (allowCombined && deg < bound) {
      return south + separator + south + separator + east
    }
    bound += unitWidth
    if (deg < bound) {
      return south
    }
    bound += unitWidth
    if (allowCombined && deg < bound) {
      return south + separator + south + separator + west
    }
    bound += unitWidth
    if (deg < bound) {
      return south + separator + west
    }
    bound += unitWidth
    if (allowCombined && deg < bound) {
      return west + separator + south + separator + west
    }
    bound += unitWidth
    if (deg < bound) {
      return west
    }
    bound += unitWidth
    if (allowCombined && deg < bound) {
      return west + separator + north + separator + west
    }
    bound += unitWidth
    if (deg < bound) {
      return north + separator + west
    }
    bound += unitWidth
    if (allowCombined && deg < bound) {
      return north + separator + north + separator + west
    }
    if (deg < bound + unitWidth) {
      return north
    }
    Log2.warn("WindArrow, text not found for direction")
    return ""
  }

  @JvmStatic
  fun formatWindDirection(weather: CurrentWeather): String {
    var dir = ""
    val wind: WindEntity = weather.wind
    if (weather.hasWeather && !weather.isExpired && wind.error == null) {
      val gust: WindCondition = wind.direction
      // A variable direction shows the localized word "Variable".
      dir = if (gust.isVariable) Localization.translate("Variable") else formatCompassDirection(
        gust.degrees,
        true,
        false
      )
    }
    return dir
  }

  @JvmStatic
  fun formatWindSpeed(weather: CurrentWeather): String? {
    val wind: WindEntity = weather.wind
    // Read before the checks; the value is only used if they pass.
    val speedValue = wind.speed.value
    if (!weather.hasWeather || weather.isExpired || wind.error != null) {
      return "?"
    }

    val speed: WindSpeed = wind.speed
    // The speed's own error is checked apart from the wind's error.
    if (speed.error != null) return "?"

    if (speed.value.isNaN()) {
      ErrorReporter.add("weather", weather.toString())
      ErrorReporter.add("wind", wind.toString())
      ErrorReporter.report(IllegalStateException("wind.speed.value is NaN, but no error"))
      return "?"
    }
    // Calm is tested before any number is formatted.
    if (wind.speed.isCalm) {
      return Localization.translate("Calm")
    }
    // abs makes a negative speed display as its magnitude.
    var text = UnitFormatter.format("wind_speed", abs(speedValue), false)
    val gustSpeed: Float = wind.gust.value
    // The gust is appended as "speed-gust" only if it differs by more than 0.01 and still differs
    // after formatting. The unit label is always appended last.
    if (!gustSpeed.isNaN() && (Math.abs(abs(speedValue) - abs(gustSpeed)) > 0.01)) {
      val gustText = UnitFormatter.format("wind_speed", abs(gustSpeed), false)

      // In some cases, the gust speed is different but the formatted value is identical.
      if (gustText != text) {
        text += "-$gustText"
      }
    }
    text += " " + UnitLabel.labelFor(checkNotNull(UnitFormatter.getSettings().unitFor("wind_speed")))
    return text
  }

  @JvmStatic
  fun precipitationIntensity(rate: Float?): String? {
    // A null rate throws IllegalStateException, and NaN gives null. A negative rate is logged and
    // clamped to 0, which then gives null.
    var r: Float = checkNotNull(rate)
    if (r.isNaN()) return null
    if (r < 0) {
      Log2.warn("rate < 0")
      r = 0f
    }
    if (r == 0f) return null
    // 0.5 and 1 give light, 1.5 and 4 give regular, and 4.1 gives heavy. These strings are the
    // ones compareIntensity ranks.
    if (r <= 1) return "light"
    if (r <= 4) return "regular"
    return "heavy"
  }

  @JvmStatic
  private fun intensityRank(condition: String?): Int {
    when (condition) {
      "light" -> return 1;
      "regular" -> return 2;
      "heavy" -> return 3;
      else -> return 0;
    }
  }

  @JvmStatic
  fun minutesSince(time: Long): Long {
    // A future time clamps to 0 rather than going negative.
    var minutes = floor((TimeUtils.currentTime() - time) / 60000f).toLong()
    if (minutes < 0) minutes = 0
    return minutes
  }

  @JvmStatic
  fun ageMinutes(weather: CurrentWeather): Long {
    val time: Long = weather.updateTime.value
    // An update time of 0 means no time is set and gives -1; any other time is passed to
    // minutesSince.
    return if (time == 0L) -1 else minutesSince(time)
  }

  @JvmStatic
  fun isRecent(time: Long): Boolean {
    // A future time clamps to 0 minutes, so it also counts as recent.
    return minutesSince(time) <= 60
  }
}
