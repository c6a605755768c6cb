/*
 * Maps a long or short flag to Toast's duration constant.
 */
package app.alarms

import android.widget.Toast

object ToastDuration {
    @JvmStatic
    fun toToastLength(longDuration: Boolean): Int = if (longDuration) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
}
