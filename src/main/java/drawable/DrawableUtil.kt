package drawable

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import graphics.DrawableTint

/**
 * Drawables tinted with a color.
 */
object DrawableUtil {
    /**
     * A copy of the drawable resource painted in the 0xAARRGGBB color.
     */
    @JvmStatic
    fun createTintedDrawable(context: Context, drawableId: Int, color: Int): Drawable {
        val drawable = checkNotNull(ContextCompat.getDrawable(context, drawableId)).mutate()
        DrawableTint.tint(drawable, color)
        return drawable
    }
}
