/*
 * Formats the time of the earliest alarm record, with its weekday, in the device's 12- or 24-hour
 * style, or gives null when there are none.
 */
package clock.layout

import app.alarm.model.AlarmRecord
import android.content.Context
import android.os.Build
import android.text.format.DateFormat
import java.util.Date
import java.util.Locale

object NextAlarmTextProvider {
    private fun formatTime(ctx: Context, time: Long): String {
        // Below API 18 fixed patterns are used; from 18 on, getBestDateTimePattern reorders the
        // same fields for the default locale.
        val pattern = if (Build.VERSION.SDK_INT < 18) {
            if (DateFormat.is24HourFormat(ctx)) {
                "EE H:mm"
            } else {
                "EE h:mm a"
            }
        } else if (DateFormat.is24HourFormat(ctx)) {
            DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE H:mm")
        } else {
            DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE h:mm a")
        }


        return DateFormat.format(pattern, Date(time)).toString()
    }

    fun getNextAlarmText(context: Context): String? {
        val list = AlarmRecord.getAlarms(context.contentResolver, null, *arrayOf<String?>(null))
        var earilest: AlarmRecord? = null
        if (!list.isNullOrEmpty()) {
            // Records are compared by getAlarmTime, and on equal times the first one read is kept.
            for (record in list) {
                if (earilest == null || record.getAlarmTime().before(earilest.getAlarmTime())) earilest = record
            }
        }
        if (earilest != null) return formatTime(
            context,
            earilest.getAlarmTime().timeInMillis
        )
        return null
    }
}
