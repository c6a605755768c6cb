package app.datetime

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Formats times of day from a clock pattern such as "H:mm:ss" (24 hours) or "h:mm:ss" (12 hours).
 * Times are local times kept as shifted GMT times, so the fields are read in UTC.
 */
class DateFormatter(val pattern: String, val locale: Locale = Locale.getDefault()) {

    companion object {
        @JvmStatic
        fun fromPattern(pattern: String?): DateFormatter? {
            if (pattern == null || pattern.isEmpty()) return null
            if (!pattern.contains('H') && !pattern.contains('h')) return null
            return DateFormatter(pattern)
        }

        @JvmStatic
        fun format(formatter: DateFormatter, time: Long, showSeconds: Boolean, showAmPm: Boolean): String =
            formatter.format(time, showSeconds, showAmPm)
    }

    private val utc = TimeZone.getTimeZone("UTC")

    /**
     * The time the no-time calls use (format(), getAmPm()).
     */
    private var time = 0L

    fun setTime(time: Long) {
        this.time = time
    }

    fun is24Hour(): Boolean = pattern.contains('H')

    private fun clockPattern(showSeconds: Boolean): String {
        var p = pattern.replace("a", "").trim()
        if (!showSeconds) p = p.replace(":ss", "").replace(":s", "")
        return p
    }

    private fun formatWith(p: String, time: Long): String {
        val f = SimpleDateFormat(p, locale)
        f.timeZone = utc
        return f.format(java.util.Date(time))
    }

    /**
     * Hours and minutes, with seconds when showSeconds; on a 12 hour clock the AM/PM marker is
     * added when showAmPm ("3:05 PM").
     */
    fun format(time: Long, showSeconds: Boolean, showAmPm: Boolean): String {
        val text = formatWith(clockPattern(showSeconds), time)
        if (!is24Hour() && showAmPm) return text + " " + formatAmPm(time)
        return text
    }

    fun formatTime(time: Long, showSeconds: Boolean, showAmPm: Boolean): String =
        format(time, showSeconds, showAmPm)

    /**
     * Hours and minutes with the AM/PM marker where the clock has one.
     */
    fun format(time: Long): String = format(time, false, true)

    fun format(): String = format(time)

    /**
     * The hour alone: "15" or "3".
     */
    fun formatHour(time: Long): String = formatWith(if (is24Hour()) "H" else "h", time)

    /**
     * The hour part of the clock text.
     */
    fun formatHours(time: Long): String = formatHour(time)

    /**
     * "AM" or "PM" on a 12 hour clock, "" on a 24 hour clock.
     */
    fun formatAmPm(time: Long): String {
        if (is24Hour()) return ""
        return formatWith("a", time)
    }

    fun getAmPm(time: Long): String = formatAmPm(time)

    override fun toString(): String = "DateFormatter($pattern)"
}
