/*
 * Gets a colour resource as an int through ContextCompat, which works on every API level.
 */
package content

import android.content.Context
import androidx.core.content.ContextCompat

object ContextColors {
    @JvmStatic
    fun getColor(context: Context, colorResId: Int): Int = ContextCompat.getColor(context, colorResId)
}
