package app.datetime

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import kotlin.math.floor

/**
 * Time helpers.
 *
 * Times are epoch milliseconds. A "GMT" time is the real instant. A "local" time is the GMT time
 * shifted by a zone offset in hours (local = gmt + offsetHours * 3600000), so the calendar fields of
 * a local time are read in UTC. 0 stands for a missing time ("NaN").
 */
object TimeUtils {

    const val DAY_MS = 86400000L
    const val HOUR_MS = 3600000L
    const val MINUTE_MS = 60000L

    /**
     * The value that stands for an unknown time.
     */
    const val NaN = 0L

    private val UTC: TimeZone = TimeZone.getTimeZone("UTC")

    /**
     * Fixed "now" for screenshots and scenarios; 0 means the real clock.
     */
    private var fixedTime = 0L

    /**
     * Minutes added to the device clock, set when the server clock differs from the device clock.
     */
    private var gmtCorrectionMinutes = 0

    /**
     * Dispatched when the GMT correction or the fixed time changes.
     */
    @JvmField
    val onGmtChange = EventDispatcher<Event>()

    @JvmField
    val debugGmtChangeEvent = onGmtChange

    private val calendarHolder = object : ThreadLocal<Calendar>() {
        override fun initialValue(): Calendar = GregorianCalendar(UTC)
    }

    private fun utcCalendar(time: Long): Calendar {
        val c = calendarHolder.get()!!
        c.clear()
        c.timeZone = UTC
        c.timeInMillis = time
        return c
    }

    // ---------------------------------------------------------------- now

    @JvmStatic
    fun now(): Long {
        if (fixedTime != 0L) return fixedTime
        return System.currentTimeMillis() + gmtCorrectionMinutes * MINUTE_MS
    }

    @JvmStatic fun nowMillis(): Long = now()
    @JvmStatic fun nowGmt(): Long = now()
    @JvmStatic fun currentGmt(): Long = now()
    @JvmStatic fun currentTime(): Long = now()
    @JvmStatic fun getCurrentTime(): Long = now()
    @JvmStatic fun currentTimeMillis(): Long = now()
    @JvmStatic fun getGmtNow(): Long = now()
    @JvmStatic fun getGmtTimeMs(): Long = now()
    @JvmStatic fun getTimestamp(): Long = now()

    /**
     * Pins "now" to the given GMT time; 0 returns to the real clock.
     */
    @JvmStatic
    fun setFixedTime(time: Long) {
        if (fixedTime == time) return
        fixedTime = time
        onGmtChange.dispatch(Event("gmtChange"))
    }

    @JvmStatic
    fun setNow(time: Long) {
        setFixedTime(time)
    }

    /**
     * Correction in minutes between the server clock and the device clock.
     */
    @JvmStatic
    fun getGmtCorrection(): Int = gmtCorrectionMinutes

    @JvmStatic
    fun setGmtCorrection(minutes: Int) {
        if (gmtCorrectionMinutes == minutes) return
        gmtCorrectionMinutes = minutes
        onGmtChange.dispatch(Event("gmtChange"))
    }

    /**
     * The GMT correction in minutes, added to a zone offset when a zone is shown.
     */
    @JvmStatic
    fun getTimeOffsetMinutes(): Int = gmtCorrectionMinutes

    @JvmStatic
    fun getTimeZoneOffset(): Int = gmtCorrectionMinutes

    // ---------------------------------------------------------------- local now

    @JvmStatic
    fun hoursToMillis(hours: Float): Long = (hours * HOUR_MS).toLong()

    @JvmStatic
    fun hoursToMillis(hours: Double): Long = (hours * HOUR_MS).toLong()

    /**
     * Current local time for a zone offset in hours.
     */
    @JvmStatic
    fun getLocalNow(timeZone: Float): Long = now() + hoursToMillis(timeZone)

    @JvmStatic fun getLocalNow(timeZone: Double): Long = now() + hoursToMillis(timeZone)
    @JvmStatic fun localNow(timeZone: Float): Long = getLocalNow(timeZone)
    @JvmStatic fun getLocalNowMs(timeZone: Float): Long = getLocalNow(timeZone)
    @JvmStatic fun nowInTimeZone(timeZone: Float): Long = getLocalNow(timeZone)
    @JvmStatic fun currentDayOffset(timeZone: Float): Long = getLocalNow(timeZone)
    @JvmStatic fun timeForOffset(offsetHours: Float): Long = getLocalNow(offsetHours)
    @JvmStatic fun getLocalTime(offsetHours: Float): Long = getLocalNow(offsetHours)
    @JvmStatic fun offsetMillis(offsetHours: Float): Long = getLocalNow(offsetHours)

    /**
     * Start of today (local midnight) for a zone offset in hours.
     */
    @JvmStatic
    fun getDayStart(timeZone: Float): Long = startOfDay(getLocalNow(timeZone))

    @JvmStatic
    fun dayStartLocalTime(offsetHours: Float): Long = startOfDay(getLocalNow(offsetHours))

    /**
     * Device zone offset at the given GMT time.
     */
    private fun deviceOffset(gmt: Long): Long = TimeZone.getDefault().getOffset(gmt).toLong()

    /**
     * Current local time in the device zone.
     */
    @JvmStatic
    fun nowLocal(): Long {
        val gmt = now()
        return gmt + deviceOffset(gmt)
    }

    @JvmStatic
    fun currentLocalMillis(): Long = nowLocal()

    // ---------------------------------------------------------------- zone conversions

    @JvmStatic
    fun gmtToLocal(gmt: Long, timeZone: Float): Long = gmt + hoursToMillis(timeZone)

    @JvmStatic
    fun localToGmt(local: Long, timeZone: Float): Long = local - hoursToMillis(timeZone)

    @JvmStatic fun toLocalTime(gmt: Long, timeZone: Float): Long = gmtToLocal(gmt, timeZone)
    @JvmStatic fun toLocalMillis(gmt: Long, timeZone: Float): Long = gmtToLocal(gmt, timeZone)
    @JvmStatic fun toTimeZone(gmt: Long, timeZone: Float): Long = gmtToLocal(gmt, timeZone)
    @JvmStatic fun applyOffset(gmt: Long, offsetHours: Float): Long = gmtToLocal(gmt, offsetHours)
    @JvmStatic fun applyTimeOffset(gmt: Long, offsetHours: Float): Long = gmtToLocal(gmt, offsetHours)
    @JvmStatic fun addOffset(gmt: Long, offsetHours: Float): Long = gmtToLocal(gmt, offsetHours)
    @JvmStatic fun shiftGmt(gmt: Long, offsetHours: Float): Long = gmtToLocal(gmt, offsetHours)

    @JvmStatic
    fun toLocal(value: Long, offsetHours: Float): Long = gmtToLocal(value, offsetHours)

    /**
     * GMT time in the device zone.
     */
    @JvmStatic
    fun toLocal(value: Long): Long = value + deviceOffset(value)

    @JvmStatic fun gmtFromLocal(local: Long, offsetHours: Float): Long = localToGmt(local, offsetHours)
    @JvmStatic fun removeOffset(local: Long, offsetHours: Float): Long = localToGmt(local, offsetHours)
    @JvmStatic fun localToUtc(local: Long, offsetHours: Float): Long = localToGmt(local, offsetHours)

    @JvmStatic
    fun toGmt(value: Long, offsetHours: Float): Long = localToGmt(value, offsetHours)

    // ---------------------------------------------------------------- day boundaries

    /**
     * Midnight at or before the time (floor to whole days, also for times before 1970).
     */
    @JvmStatic
    fun startOfDay(time: Long): Long = Math.floorDiv(time, DAY_MS) * DAY_MS

    @JvmStatic fun getDayStart(time: Long): Long = startOfDay(time)
    @JvmStatic fun toDayStart(time: Long): Long = startOfDay(time)
    @JvmStatic fun trimToDay(time: Long): Long = startOfDay(time)
    @JvmStatic fun dayStartOf(time: Long): Long = startOfDay(time)
    @JvmStatic fun getNormalizedDayStart(time: Long): Long = startOfDay(time)
    @JvmStatic fun startOfDayGmt(time: Long): Long = startOfDay(time)

    /**
     * The time at the given hour of the day that holds the time.
     */
    @JvmStatic
    fun startOfDayGmt(time: Long, hour: Float): Long = startOfDay(time) + hoursToMillis(hour)

    @JvmStatic
    fun atHourOfDay(tomorrowLocalTime: Long, hour: Float): Long = startOfDay(tomorrowLocalTime) + hoursToMillis(hour)

    /**
     * Same day, with the time of day replaced by the fractional hour.
     */
    @JvmStatic
    fun setFractionalHour(time: Long, hour: Float): Long = atHourOfDay(time, hour)

    /**
     * The day start, used where a day is identified by its midnight.
     */
    @JvmStatic
    fun dayNumber(time: Long): Long = startOfDay(time)

    /**
     * Whole days since 1970-01-01.
     */
    @JvmStatic
    fun toDayNumber(time: Long): Long = Math.floorDiv(time, DAY_MS)

    @JvmStatic fun toDayIndex(time: Long): Long = toDayNumber(time)
    @JvmStatic fun getDayIndex(time: Long): Long = toDayNumber(time)
    @JvmStatic fun dayOf(time: Long): Long = toDayNumber(time)

    /**
     * Whole days from b to a, counted by calendar day (a - b): the same day gives 0, 23:59 and
     * 00:01 of the next day give 1.
     */
    @JvmStatic
    fun deltaDays(a: Long, b: Long): Long = toDayNumber(a) - toDayNumber(b)

    @JvmStatic fun daysBetween(a: Long, b: Long): Long = deltaDays(a, b)
    @JvmStatic fun dayDiff(a: Long, b: Long): Long = deltaDays(a, b)
    @JvmStatic fun dayDifference(a: Long, b: Long): Long = deltaDays(a, b)
    @JvmStatic fun getDayDelta(a: Long, b: Long): Long = deltaDays(a, b)
    @JvmStatic fun getDayDiff(a: Long, b: Long): Long = deltaDays(a, b)

    /**
     * True when the time falls on today in the device zone.
     */
    @JvmStatic
    fun isToday(time: Long): Boolean {
        if (isUnset(time)) return false
        return deltaDays(toLocal(time), nowLocal()) == 0L
    }

    /**
     * True when the time falls on a day before today in the device zone. An unset time counts as
     * before today.
     */
    @JvmStatic
    fun isBeforeToday(time: Long): Boolean {
        if (isUnset(time)) return true
        return deltaDays(toLocal(time), nowLocal()) < 0L
    }

    /**
     * True when today in the device zone is another day than the day of the time (or the time is
     * unset).
     */
    @JvmStatic
    fun isNewDay(time: Long): Boolean {
        if (isUnset(time)) return true
        return deltaDays(nowLocal(), toLocal(time)) != 0L
    }

    /**
     * An unset time, or one a day or more in the past.
     */
    @JvmStatic
    fun isExpired(time: Long): Boolean {
        if (isUnset(time)) return true
        return now() - time >= DAY_MS
    }

    /**
     * Compares two times. With withYear false only month, day and time of day count, so dates of
     * different years compare as dates within one year.
     */
    @JvmStatic
    @JvmOverloads
    fun compare(a: Long, b: Long, withYear: Boolean = true): Int {
        if (withYear) return a.compareTo(b)
        return yearlessKey(a).compareTo(yearlessKey(b))
    }

    private fun yearlessKey(time: Long): Long {
        val c = utcCalendar(time)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        val ms = time - startOfDay(time)
        return (month * 32L + day) * DAY_MS + ms
    }

    /**
     * Compares the calendar days of two times, ignoring the time of day.
     */
    @JvmStatic
    @JvmOverloads
    fun compareDays(a: Long, b: Long, withYear: Boolean = true): Int =
        compare(startOfDay(a), startOfDay(b), withYear)

    // ---------------------------------------------------------------- fields (read in UTC)

    @JvmStatic fun getYear(time: Long): Int = utcCalendar(time).get(Calendar.YEAR)
    @JvmStatic fun yearOf(time: Long): Int = getYear(time)

    /**
     * Year of the time; the transition table is indexed by year.
     */
    @JvmStatic fun getTransitionIndex(time: Long): Int = getYear(time)

    /**
     * Month, 0 = January.
     */
    @JvmStatic fun getMonth(time: Long): Int = utcCalendar(time).get(Calendar.MONTH)
    @JvmStatic fun getMonthIndex(time: Long): Int = getMonth(time)
    @JvmStatic fun monthOf(time: Long): Int = getMonth(time)

    @JvmStatic fun getDayOfMonth(time: Long): Int = utcCalendar(time).get(Calendar.DAY_OF_MONTH)
    @JvmStatic fun getDate(time: Long): Int = getDayOfMonth(time)

    /**
     * Day of week, 1 = Sunday ... 7 = Saturday.
     */
    @JvmStatic fun getDayOfWeek(time: Long): Int = utcCalendar(time).get(Calendar.DAY_OF_WEEK)

    /**
     * Day of year, 1 = January 1st.
     */
    @JvmStatic fun dayOfYear(time: Long): Int = utcCalendar(time).get(Calendar.DAY_OF_YEAR)

    private fun msOfDay(time: Long): Long = time - startOfDay(time)

    /**
     * Whole hour of the day, 0..23.
     */
    @JvmStatic fun getHour(time: Long): Int = (msOfDay(time) / HOUR_MS).toInt()
    @JvmStatic fun hourOf(time: Long): Int = getHour(time)
    @JvmStatic fun hourOfDay(time: Long): Int = getHour(time)

    @JvmStatic fun getMinute(time: Long): Int = ((msOfDay(time) / MINUTE_MS) % 60).toInt()
    @JvmStatic fun getMinutes(time: Long): Int = getMinute(time)
    @JvmStatic fun minuteOf(time: Long): Int = getMinute(time)

    @JvmStatic fun getSecond(time: Long): Int = ((msOfDay(time) / 1000) % 60).toInt()

    /**
     * Hours since midnight with the fraction, 0 <= h < 24 (13:30 gives 13.5).
     */
    @JvmStatic fun getFractionalHour(time: Long): Float = msOfDay(time) / HOUR_MS.toFloat()
    @JvmStatic fun getHourOfDay(time: Long): Float = getFractionalHour(time)
    @JvmStatic fun getHoursOfDay(time: Long): Float = getFractionalHour(time)
    @JvmStatic fun getHours(time: Long): Float = getFractionalHour(time)
    @JvmStatic fun toHours(time: Long): Float = getFractionalHour(time)

    /**
     * Today's time in the device zone at the given hour of the day.
     */
    @JvmStatic
    fun hoursToTime(hours: Float): Long = startOfDay(nowLocal()) + hoursToMillis(hours)

    @JvmStatic
    fun addHours(time: Long, hours: Float): Long = time + hoursToMillis(hours)

    @JvmStatic
    fun msToMinutes(time: Long): Long = Math.floorDiv(time, MINUTE_MS)

    @JvmStatic
    fun floorToMinute(time: Long): Long = msToMinutes(time) * MINUTE_MS

    /**
     * Season index by month of the year: 0 winter (Dec-Feb), 1 spring, 2 summer, 3 autumn.
     */
    @JvmStatic
    fun seasonIndexOf(time: Long): Int = ((getMonth(time) + 1) % 12) / 3

    // ---------------------------------------------------------------- making times

    /**
     * GMT time for the calendar fields; month is 1 based (1 = January).
     */
    @JvmStatic
    fun createGmt(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int): Long =
        createTime(year, month, day, hour, minute, second, 0, null)

    @JvmStatic
    fun makeTime(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int): Long =
        createGmt(year, month, day, hour, minute, second)

    /**
     * Midnight GMT of the date; month is 1 based.
     */
    @JvmStatic
    fun toEpochMillis(year: Int, month: Int, day: Int): Long = createGmt(year, month, day, 0, 0, 0)

    /**
     * Time for the calendar fields in the zone (GMT when null); month is 1 based.
     */
    @JvmStatic
    fun createTime(
        year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int, millis: Int,
        timeZone: TimeZone?
    ): Long {
        val c = GregorianCalendar(timeZone ?: UTC)
        c.clear()
        c.set(year, month - 1, day, hour, minute, second)
        c.set(Calendar.MILLISECOND, millis)
        return c.timeInMillis
    }

    // ---------------------------------------------------------------- unset

    @JvmStatic fun isNaN(time: Long): Boolean = time == NaN
    @JvmStatic fun isUnset(time: Long): Boolean = time == NaN
    @JvmStatic fun isUndefined(time: Long): Boolean = time == NaN
    @JvmStatic fun isMissing(time: Long): Boolean = time == NaN
    @JvmStatic fun isNaNTime(time: Long): Boolean = time == NaN
    @JvmStatic fun isMissing(time: Long?): Boolean = time == null || time == NaN

    // ---------------------------------------------------------------- formatting

    private fun pad2(v: Int): String = if (v < 10) "0$v" else v.toString()

    private fun pad3(v: Int): String = if (v < 10) "00$v" else if (v < 100) "0$v" else v.toString()

    private fun formatDateOf(time: Long): String {
        val c = utcCalendar(time)
        return "${c.get(Calendar.YEAR)}-${pad2(c.get(Calendar.MONTH) + 1)}-${pad2(c.get(Calendar.DAY_OF_MONTH))}"
    }

    private fun formatClockOf(time: Long): String {
        val ms = msOfDay(time)
        val h = (ms / HOUR_MS).toInt()
        val m = ((ms / MINUTE_MS) % 60).toInt()
        val s = ((ms / 1000) % 60).toInt()
        return "${pad2(h)}:${pad2(m)}:${pad2(s)}"
    }

    private fun iso(time: Long): String = formatDateOf(time) + "T" + formatClockOf(time)

    /**
     * "yyyy-MM-ddTHH:mm:ss" in UTC; null for an unset time.
     */
    @JvmStatic
    fun formatDateTime(value: Long): String? = if (isUnset(value)) null else iso(value)

    @JvmStatic fun formatTime(time: Long): String? = formatDateTime(time)
    @JvmStatic fun format(time: Long): String? = formatDateTime(time)
    @JvmStatic fun formatGmt(time: Long): String? = formatDateTime(time)
    @JvmStatic fun formatLocalTime(time: Long): String? = formatDateTime(time)

    @JvmStatic
    fun formatTime(time: Long?): String? = if (time == null) null else formatDateTime(time)

    /**
     * "yyyy-MM-ddTHH:mm:ssZ"; null for an unset time.
     */
    @JvmStatic
    fun formatTimestamp(time: Long): String? = if (isUnset(time)) null else iso(time) + "Z"

    @JvmStatic fun toIsoString(time: Long): String? = formatTimestamp(time)

    /**
     * "yyyy-MM-ddTHH:mm:ss.SSSZ"; null for an unset time.
     */
    @JvmStatic
    fun formatMillis(time: Long): String? {
        if (isUnset(time)) return null
        val ms = Math.floorMod(time, 1000L).toInt()
        return iso(time) + "." + pad3(ms) + "Z"
    }

    /**
     * "yyyy-MM-dd"; null for an unset time.
     */
    @JvmStatic
    fun formatDate(time: Long): String? = if (isUnset(time)) null else formatDateOf(time)

    /**
     * For logs: the date-time with the milliseconds, or "NaN".
     */
    @JvmStatic
    fun formatTimeLog(time: Long): String = if (isUnset(time)) "NaN" else iso(time) + "." + pad3(Math.floorMod(time, 1000L).toInt())

    @JvmStatic
    fun formatTimeLog(time: Long?): String = if (time == null) "null" else formatTimeLog(time)

    @JvmStatic
    fun toGmtText(time: Long): String = if (isUnset(time)) "NaN" else iso(time) + " GMT"

    /**
     * "HH:mm" of the time.
     */
    @JvmStatic
    fun formatLabel(time: Long): String? {
        if (isUnset(time)) return null
        val ms = msOfDay(time)
        return pad2((ms / HOUR_MS).toInt()) + ":" + pad2(((ms / MINUTE_MS) % 60).toInt())
    }

    /**
     * A duration such as "2h 05m 07s" (negative durations get a minus sign).
     */
    @JvmStatic
    fun formatDuration(ms: Long): String {
        val sign = if (ms < 0) "-" else ""
        var rest = Math.abs(ms) / 1000
        val s = (rest % 60).toInt()
        rest /= 60
        val m = (rest % 60).toInt()
        val h = rest / 60
        if (h > 0) return "$sign${h}h ${pad2(m)}m ${pad2(s)}s"
        if (m > 0) return "$sign${m}m ${pad2(s)}s"
        return "$sign${s}s"
    }

    @JvmStatic
    fun formatLong(value: Long): String = value.toString()

    // ---------------------------------------------------------------- parsing

    private val isoPattern = Regex(
        "(\\d{4})-(\\d\\d?)-(\\d\\d?)(?:[T ](\\d\\d?):(\\d\\d?)(?::(\\d\\d?)(?:\\.(\\d+))?)?)?\\s*(Z|[+-]\\d\\d?(?::?\\d\\d)?)?",
        RegexOption.IGNORE_CASE
    )

    /**
     * Parses "yyyy-MM-dd", "yyyy-MM-ddTHH:mm[:ss[.SSS]]" with an optional "Z" or "+hh:mm" zone. A
     * time without a zone is read as GMT. Null, empty or unreadable text gives 0 (unset).
     */
    @JvmStatic
    fun parseTime(text: String?): Long {
        if (text == null) return NaN
        val s = text.trim()
        if (s.isEmpty()) return NaN
        val m = isoPattern.find(s) ?: return NaN
        val g = m.groupValues
        val year = g[1].toInt()
        val month = g[2].toInt()
        val day = g[3].toInt()
        val hour = if (g[4].isEmpty()) 0 else g[4].toInt()
        val minute = if (g[5].isEmpty()) 0 else g[5].toInt()
        val second = if (g[6].isEmpty()) 0 else g[6].toInt()
        var millis = 0
        if (g[7].isNotEmpty()) {
            // ".5" is 500 ms, ".05" is 50 ms; digits past the third are dropped
            millis = (g[7] + "00").substring(0, 3).toInt()
        }
        var time = createTime(year, month, day, hour, minute, second, millis, null)
        val zone = g[8]
        if (zone.isNotEmpty() && !zone.equals("Z", ignoreCase = true)) {
            val sign = if (zone[0] == '-') -1 else 1
            val digits = zone.substring(1).replace(":", "")
            val zh: Int
            val zm: Int
            if (digits.length <= 2) {
                zh = digits.toInt()
                zm = 0
            } else {
                zh = digits.substring(0, digits.length - 2).toInt()
                zm = digits.substring(digits.length - 2).toInt()
            }
            time -= sign * (zh * HOUR_MS + zm * MINUTE_MS)
        }
        return time
    }

    @JvmStatic fun parse(text: String?): Long = parseTime(text)
    @JvmStatic fun parseGmt(text: String?): Long = parseTime(text)
    @JvmStatic fun parseTimestamp(text: String?): Long = parseTime(text)
    @JvmStatic fun parseMillis(text: String?): Long = parseTime(text)
    @JvmStatic fun parseLocalTime(text: String?): Long = parseTime(text)

    /**
     * The day of the text ("yyyy-MM-dd", a longer date-time is cut to its day), as midnight GMT.
     */
    @JvmStatic
    fun parseDate(text: String?): Long {
        val g = isoPattern.find(text?.trim() ?: return NaN)?.groupValues ?: return NaN
        return createGmt(g[1].toInt(), g[2].toInt(), g[3].toInt(), 0, 0, 0)
    }

    /** A number of milliseconds, or a time as the data writes it (the entities' update times). */
    @JvmStatic
    fun parseLong(text: String): Long = text.trim().toLongOrNull() ?: parseTime(text)
}
