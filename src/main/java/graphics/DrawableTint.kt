package graphics

import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat

/**
 * Tints drawables.
 */
object DrawableTint {
    /**
     * Paints the drawable in the 0xAARRGGBB color (its shape stays, its colors are replaced).
     */
    @JvmStatic
    fun tint(drawable: Drawable, color: Int) {
        DrawableCompat.setTint(drawable.mutate(), color)
    }
}
