/*
 * Loads a drawable resource and tints it in the value of a colour resource, giving one tinted
 * drawable per call.
 */
package graphics

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/**
 * Icons tinted with a color resource.
 */
object IconUtils {
    @JvmStatic
    fun getTintedDrawable(context: Context, drawableId: Int, colorId: Int): Drawable {
        // checkNotNull throws IllegalStateException when no drawable loads, and mutate keeps the
        // tint off the state shared with other drawables of that resource.
        val drawable = checkNotNull(ContextCompat.getDrawable(context, drawableId)).mutate()
        DrawableTint.tint(drawable, ContextCompat.getColor(context, colorId))
        return drawable
    }
}
