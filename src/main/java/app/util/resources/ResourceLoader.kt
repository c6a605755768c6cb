package app.util.resources

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/**
 * Reads drawables and colors of the app's resources for the context's theme.
 */
object ResourceLoader {
    @JvmStatic
    fun getDrawable(context: Context, resId: Int): Drawable? = ContextCompat.getDrawable(context, resId)

    @JvmStatic
    fun getColor(context: Context, resId: Int): Int = ContextCompat.getColor(context, resId)
}
