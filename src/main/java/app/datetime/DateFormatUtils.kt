package app.datetime

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Small text helpers for dates, hours and zones.
 */
object DateFormatUtils {

    /**
     * Two digits: 5 gives "05", 12 gives "12".
     */
    @JvmStatic
    fun pad(value: Int): String = if (value in 0..9) "0$value" else value.toString()

    @JvmStatic fun padNumber(value: Int): String = pad(value)
    @JvmStatic fun formatNumber(value: Int): String = pad(value)
    @JvmStatic fun formatTwoDigits(value: Int): String = pad(value)

    /**
     * Zone offset from text: "3", "-3.5", "+05:30", "GMT+2" or "UTC-03:00". Anything else gives
     * NaN.
     */
    @JvmStatic
    fun parseTimeZone(text: String?): Float {
        if (text == null) return Float.NaN
        var s = text.trim()
        if (s.isEmpty()) return Float.NaN
        if (s.startsWith("GMT", ignoreCase = true) || s.startsWith("UTC", ignoreCase = true)) {
            s = s.substring(3).trim()
            if (s.isEmpty()) return 0f
        }
        val m = Regex("^([+-])?(\\d{1,2}):(\\d{2})$").find(s)
        if (m != null) {
            val sign = if (m.groupValues[1] == "-") -1 else 1
            return sign * (m.groupValues[2].toInt() + m.groupValues[3].toInt() / 60f)
        }
        return s.toFloatOrNull() ?: Float.NaN
    }

    /**
     * "+03:00", "-05:30", "+00:00"; parseTimeZone reads it back.
     */
    @JvmStatic
    fun formatTimeZone(hours: Float): String {
        if (hours.isNaN()) return "NaN"
        val sign = if (hours < 0) "-" else "+"
        val totalMinutes = (abs(hours) * 60).roundToInt()
        return sign + pad(totalMinutes / 60) + ":" + pad(totalMinutes % 60)
    }

    /**
     * "GMT+3", "GMT-5:30", "GMT".
     */
    @JvmStatic
    fun formatGmtOffset(hours: Float): String {
        if (hours.isNaN()) return "GMT"
        val totalMinutes = (abs(hours) * 60).roundToInt()
        if (totalMinutes == 0) return "GMT"
        val sign = if (hours < 0) "-" else "+"
        val h = totalMinutes / 60
        val m = totalMinutes % 60
        return "GMT" + sign + h + (if (m != 0) ":" + pad(m) else "")
    }

    /**
     * Hours as "12h 05m" (10.5 gives "10h 30m").
     */
    @JvmStatic
    fun formatDuration(hours: Float): String {
        val totalMinutes = (hours * 60).roundToInt()
        return "${totalMinutes / 60}h ${pad(totalMinutes % 60)}m"
    }

    /**
     * Age of something from its seconds: "45 sec", "12 min", "3 h", "2 d".
     */
    @JvmStatic
    fun formatTimeAgo(seconds: Long): String {
        if (seconds < 60) return "$seconds sec"
        return formatElapsed(seconds / 60)
    }

    /**
     * Elapsed minutes: "12 min", "3 h", "2 d".
     */
    @JvmStatic
    fun formatElapsed(minutes: Long): String {
        if (minutes < 60) return "$minutes min"
        val hours = minutes / 60
        if (hours < 24) return "$hours h"
        return "${hours / 24} d"
    }

    /**
     * True when the hour is in [start, end); a range with start after end passes midnight (22..6).
     */
    @JvmStatic
    fun isHourInRange(hour: Float, start: Float, end: Float): Boolean {
        if (start <= end) return hour >= start && hour < end
        return hour >= start || hour < end
    }

    @JvmStatic
    fun isTimeInRange(time: Float, start: Float, end: Float): Boolean = isHourInRange(time, start, end)

    private val daysInMonth = intArrayOf(31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)

    private fun isLeapYear(year: Int): Boolean = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0

    /**
     * Days of the year before the 1st of the month (month 1 = January): March 2013 gives 59.
     */
    @JvmStatic
    fun daysBeforeMonth(month: Int, year: Int): Int {
        var days = 0
        for (i in 0 until (month - 1).coerceIn(0, 12)) {
            days += daysInMonth[i]
            if (i == 1 && isLeapYear(year)) days++
        }
        return days
    }

    /**
     * A short date from its parts in the order the language writes it: "Mon, Jan 5" (en),
     * "5 janv. lun." style for languages that put the day first, "1月5日 月" for ja/zh/ko.
     */
    @JvmStatic
    fun format(dayName: String?, monthName: String?, day: String?, language: String?): String {
        val lang = (language ?: "en").lowercase()
        return when {
            lang.startsWith("ja") || lang.startsWith("zh") || lang.startsWith("ko") ->
                "$monthName $day, $dayName"
            lang.startsWith("en") -> "$dayName, $monthName $day"
            else -> "$dayName, $day $monthName"
        }
    }

    @JvmStatic
    fun formatDate(dayName: String?, monthName: String?, day: String?, language: String?): String =
        format(dayName, monthName, day, language)
}
