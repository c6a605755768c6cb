/*
 * A Picasso transformation that copies the source into a new bitmap of the same size through a
 * bitmap shader. It paints only inside a rectangle inset by margin, with the chosen corners
 * curved. rounds turns cornerType into a radius or zero for each corner, key names the parameters
 * for Picasso's cache, and the source is recycled once drawn.
 */
package app.bitmap

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Rounds the given corners of a loaded bitmap with radius px, inset by margin px; the rest of the
 * bitmap is left transparent.
 */
class RoundedCornersTransformation(
    private val radius: Int,
    private val margin: Int,
    private val cornerType: CornerType = CornerType.ALL,
) : Transformation {

    /**
     * Converts by name, so each Mode constant needs a CornerType of the same name, or valueOf
     * throws IllegalArgumentException at construction.
     */
    constructor(radius: Int, margin: Int, mode: Mode) : this(radius, margin, CornerType.valueOf(mode.name))

    enum class CornerType {
        ALL, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, TOP, BOTTOM, LEFT, RIGHT
    }

    /**
     * The same choice of corners as [CornerType].
     */
    enum class Mode {
        ALL, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, TOP, BOTTOM, LEFT, RIGHT
    }

    override fun transform(source: Bitmap): Bitmap {
        val width = source.width
        val height = source.height
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val rect = RectF(margin.toFloat(), margin.toFloat(), (width - margin).toFloat(), (height - margin).toFloat())
        val r = radius.toFloat()
        val tl = if (rounds(CornerType.TOP_LEFT)) r else 0f
        val tr = if (rounds(CornerType.TOP_RIGHT)) r else 0f
        val br = if (rounds(CornerType.BOTTOM_RIGHT)) r else 0f
        val bl = if (rounds(CornerType.BOTTOM_LEFT)) r else 0f
        val path = Path()
        // Radii go as x,y pairs in the order top-left, top-right, bottom-right, bottom-left; for
        // TOP with radius 10 the array is 10,10,10,10,0,0,0,0, so the bottom corners stay square.
        path.addRoundRect(rect, floatArrayOf(tl, tl, tr, tr, br, br, bl, bl), Path.Direction.CW)
        canvas.drawPath(path, paint)
        // Picasso expects the source to be recycled when a new bitmap is returned.
        source.recycle()
        return result
    }

    /**
     * A side type rounds its two corners, ALL rounds every corner, and a single-corner type rounds
     * only itself; for example LEFT rounds TOP_LEFT and BOTTOM_LEFT.
     */
    private fun rounds(corner: CornerType): Boolean = when (cornerType) {
        CornerType.ALL -> true
        CornerType.TOP -> corner == CornerType.TOP_LEFT || corner == CornerType.TOP_RIGHT
        CornerType.BOTTOM -> corner == CornerType.BOTTOM_LEFT || corner == CornerType.BOTTOM_RIGHT
        CornerType.LEFT -> corner == CornerType.TOP_LEFT || corner == CornerType.BOTTOM_LEFT
        CornerType.RIGHT -> corner == CornerType.TOP_RIGHT || corner == CornerType.BOTTOM_RIGHT
        else -> corner == cornerType
    }

    /**
     * All three parameters appear in the key, so transformations that differ in any of them get
     * separate cache entries.
     */
    override fun key(): String = "RoundedTransformation(radius=$radius, margin=$margin, cornerType=${cornerType.name})"
}
