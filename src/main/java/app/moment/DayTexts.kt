/*
 * Builds display strings for the model's day: a translated label followed by the sunrise time, the
 * sunset time or the day length. A sunrise or sunset time of 0, or a NaN time for either end in
 * the day length, shows the lowercase translated "Absent" instead. All three need
 * MomentDay.sunRiseSet to be non-null, which requires location info, and checkNotNull throws
 * otherwise.
 */
package app.moment

import app.datetime.ClockFormatter
import app.datetime.DateFormatUtils
import app.datetime.DateFormatter
import app.datetime.TimeUtils
import app.i18n.Localization

fun formatSunrise(momentModel: MomentModel): String {
    val riseSet = checkNotNull(momentModel.day.sunRiseSet)
    val gmt = riseSet.getRiseTime()
    val value = if (gmt != 0L) {
        DateFormatter.format(ClockFormatter.standard(), gmt, false, true)
    } else {
        Localization.t("Absent").lowercase()
    }
    return Localization.t("Sunrise") + " " + value
}

fun formatSunset(momentModel: MomentModel): String {
    val riseSet = checkNotNull(momentModel.day.sunRiseSet)
    val gmt = riseSet.getSetTime()
    val value = if (gmt != 0L) {
        DateFormatter.format(ClockFormatter.standard(), gmt, false, true)
    } else {
        Localization.t("Absent").lowercase()
    }
    return Localization.t("Sunset") + " " + value
}

fun formatDayLength(momentModel: MomentModel): String {
    val translatedLabel = Localization.t("Day Length")
    val riseSet = checkNotNull(momentModel.day.sunRiseSet)
    val sunriseTime = riseSet.getRiseTime()
    val sunsetTime = riseSet.getSetTime()
    val value = if (TimeUtils.isNaNTime(sunriseTime) || TimeUtils.isNaNTime(sunsetTime)) {
        Localization.t("Absent").lowercase()
    } else {
        val sunriseMinutes =
            TimeUtils.hourOf(sunriseTime) * 60 + TimeUtils.minuteOf(sunriseTime).toFloat()
        val sunsetMinutes = TimeUtils.hourOf(sunsetTime) * 60 + TimeUtils.minuteOf(sunsetTime).toFloat()
        // Adding 1440 before the modulo keeps a sunset after midnight positive: sunrise 06:30 (390
        // min) and sunset 20:15 (1215 min) give 825 minutes, 13.75 h; sunrise 22:00 and sunset
        // 02:00 give 240 minutes, 4 h. Seconds are dropped.
        val dayLengthHours = ((sunsetMinutes + 1440.0f) - sunriseMinutes) % 1440.0f / 60.0f
        DateFormatUtils.formatDuration(dayLengthHours)
    }
    return "$translatedLabel $value"
}
