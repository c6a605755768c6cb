/*
 * Converts between Calendar2 fields and ISO-style date strings. The formatters read the year, the
 * one-based month, the day and optionally the time fields and join them with "-", "T" and ":". The
 * parsers match a regex, write the captured numbers into the calendar the caller passes in, and
 * return that same instance. defaultCalendar uses the thread controller's calendar when a
 * controller exists, and otherwise the dispatcher's default calendar.
 */
package app.datetime

import app.config2.Dispatcher
import app.config2.ErrorReporter
import java.util.Calendar

/**
 * Formats calendars as ISO dates (YYYY-MM-DD and YYYY-MM-DDThh:mm:ss)
 * and parses such strings into a calendar.
 */
object IsoDateFormat {

    /**
     * Groups 1 to 3 hold the date, 5 the hour, 6 the minute and 8 the second. The zone suffix (Z
     * or an offset) is matched, but no group for it is read here.
     */
    private val dateTimePattern =
        "(\\d{4})-(\\d\\d?)-(\\d\\d?)(T(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?)?(Z|(([+-]\\d\\d?)(:(\\d\\d?))?))?".toRegex(RegexOption.IGNORE_CASE)
    private val datePattern = "(\\d{4})-(\\d\\d?)-(\\d\\d?)".toRegex(RegexOption.IGNORE_CASE)

    @JvmStatic
    fun defaultCalendar() : Calendar2 {
        return (Dispatcher.threadController()?.getCalendar()?:Dispatcher.defaultCalendar())
    }

    fun formatDate(calendar: Calendar2?):String?{
        if(calendar==null)
            return null
        // Calendar.MONTH is zero-based, so for example a stored MONTH of 2 is written as month 3.
        return "${calendar.get(Calendar.YEAR)}-"+DateFormatUtils.pad(calendar.get(Calendar.MONTH)+1)+"-"+DateFormatUtils.pad(calendar.get(Calendar.DAY_OF_MONTH))
    }

    fun formatDateTime(calendar: Calendar2?):String?{
        return if(calendar==null) null else
        formatDate(calendar)+
                "T"+ DateFormatUtils.pad(calendar.get(Calendar.HOUR_OF_DAY))+
                ":"+DateFormatUtils.pad(calendar.get(Calendar.MINUTE))+
                ":"+DateFormatUtils.pad(calendar.get(Calendar.SECOND))
    }

    fun parseDate(calendar:Calendar2, input:String): Calendar2{
        // An empty input fails this check with IllegalStateException before any regex runs.
        check(input!="")
        // find accepts a match anywhere in the input, so text before or after the date is ignored.
        val match = datePattern.find(input)
        if(match==null) {
            ErrorReporter.putString("input", input)
            throw IllegalArgumentException("unexpected input")
        }
        val year = match.groupValues[1].toInt()
        val month = match.groupValues[2].toInt()-1
        val day = match.groupValues[3].toInt()


        // clear resets every field, including the time, so the result holds only year, month and
        // day.
        calendar.clear()
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, day)
        return calendar
    }

    fun parseDateTime(calendar: Calendar2, input:String, pattern: Regex?=null): Calendar2 {
        check(input!="")
        // A custom pattern must keep the same group numbering, because groups 1-3, 5, 6 and 8 are
        // read by index.
        val match = (pattern?:dateTimePattern).find(input)
        if(match==null) {
            ErrorReporter.putString("input",input)
            throw IllegalArgumentException("unexpected input")
        }
        val year = match.groupValues[1].toInt()
        val month = match.groupValues[2].toInt()-1
        val day = match.groupValues[3].toInt()
        val time = match.groupValues[5]
        // An optional group that did not match yields "", which becomes 0. A date-only input
        // therefore parses to 00:00:00.
        val h = if(time!="") time.toInt() else 0
        val time2 = match.groupValues[6]
        val m =  if(time2!="") time2.toInt() else 0
        val time3 = match.groupValues[8]
        val s = if(time3!="") time3.toInt() else 0


        // Unlike parseDate, there is no clear() here, so fields not set below stay as they were in
        // the passed calendar.
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, day)
        calendar.set(Calendar.HOUR_OF_DAY, h)
        calendar.set(Calendar.MINUTE, m)
        calendar.set(Calendar.SECOND, s)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar
    }
}
