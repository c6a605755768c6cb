package time

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Times kept as GMT milliseconds since the epoch.
 */
object LongDate {
    /** Now, GMT ms. */
    @JvmStatic
    fun createGmt(): Long = System.currentTimeMillis()

    /** ISO 8601 date and time of a GMT time, without zone suffix: 2020-01-01T12:00:00. */
    @JvmStatic
    fun formatGmt(gmt: Long): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(gmt))
    }
}
