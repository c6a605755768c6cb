package events

import android.graphics.Paint
import android.graphics.Typeface

/**
 * A font family and a text size in pixels. Equal styles share one glyph renderer, so this is a
 * value class (equals/hashCode by both fields).
 */
data class FontStyle(val fontFamily: String, val size: Int) {

    val textSize: Float
        get() = size.toFloat()

    /**
     * The height of a line in this style: from the top of the highest glyph to the bottom of the
     * lowest one.
     */
    fun getFontHeight(): Float {
        val paint = Paint()
        paint.typeface = Typeface.create(fontFamily, Typeface.NORMAL)
        paint.textSize = textSize
        val metrics = paint.fontMetrics
        return metrics.descent - metrics.ascent
    }

    /**
     * The text size in pixels, as a float.
     */
    fun getFontSize(): Float = textSize

    /**
     * The text size, as an older caller reads it.
     */
    fun b(): Int = size
}
