package util

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

object ResourceUtils {

    /**
     * The dimension in dp (its pixel size divided by the display density).
     */
    @JvmStatic
    fun getDimensionDp(resources: Resources, id: Int): Int =
        Math.round(resources.getDimension(id) / resources.displayMetrics.density)

    /**
     * The dimension in whole pixels.
     */
    @JvmStatic
    fun resolveDimen(resources: Resources, id: Int): Int = resources.getDimensionPixelSize(id)

    @JvmStatic
    fun getColor(context: Context, id: Int): Int = ContextCompat.getColor(context, id)

    @JvmStatic
    fun getDrawable(context: Context, id: Int): Drawable? = ContextCompat.getDrawable(context, id)
}
