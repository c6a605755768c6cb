/*
 * Draws a translucent checkerboard and can bake it into a PNG icon. draw() fills the whole canvas
 * with the stronger paint, then lays fainter squares on alternating cells. renderIcon() draws it
 * with 32-pixel tiles into a square bitmap of Sizes.MAX_SIZE. When busy, it overlays a
 * white-tinted refresh vector inset by Sizes.QUARTER_SIZE on every side, then returns the
 * compressed bytes.
 */
package drawable

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.auth.Sizes
import graphics.DrawableTint
import java.io.ByteArrayOutputStream
import yo.app.R

/**
 * Рисует шашки.
 */
class CheckerboardDrawable(private val tileSize: Int) : Drawable() {
    companion object {
        @JvmStatic
        fun renderIcon(activity: Activity, busy: Boolean): ByteArray {
            val drawable: CheckerboardDrawable = CheckerboardDrawable(32)
            val size = Sizes.MAX_SIZE
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            if (busy) {
                val autoRenew: Drawable = checkNotNull(
                    VectorDrawableCompat.create(activity.resources, R.drawable.ic_autorenew_v, activity.theme)
                )
                DrawableTint.tint(autoRenew, 0x70ffffff)
                val inset = Sizes.QUARTER_SIZE
                autoRenew.setBounds(inset, inset, canvas.width - Sizes.QUARTER_SIZE, canvas.height - Sizes.QUARTER_SIZE)
                autoRenew.draw(canvas)
            }

            val stream = ByteArrayOutputStream()
            // For PNG, Android ignores the quality argument since the format is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 70, stream)
            return stream.toByteArray()
        }
    }

    /**
     * ARGB values: black at alpha 0x70 and at alpha 0x30.
     */
    private var primaryColor: Int = 0x70000000
    private var secondaryColor: Int = 0x30000000
    private val primaryPaint: Paint = Paint()
    private val secondaryPaint: Paint = Paint()

    init {
        primaryPaint.color = primaryColor
        secondaryPaint.color = secondaryColor
    }

    override fun draw(canvas: Canvas) {
        // drawPaint covers the entire clip, not just bounds.
        canvas.drawPaint(primaryPaint)
        val bounds = bounds

        // Starts at 1 so the first column has no offset; it toggles after each column.
        var xi = 1
        // Squares in a column are two tiles apart; with tileSize 32, column x=0 gets squares at y
        // 0, 64, 128 and column x=32 at y 32, 96.
        val step = tileSize shl 1
        var x = bounds.left
        while (x < bounds.right) {
            var y = bounds.top
            // every other column is shifted down by one tile
            val offset = if (xi == 0) tileSize else 0
            while (y < bounds.bottom) {
                canvas.drawRect(
                    x.toFloat(),
                    (y + offset).toFloat(),
                    (x + tileSize).toFloat(),
                    (y + offset + tileSize).toFloat(),
                    secondaryPaint
                )
                y += step
            }
            x += tileSize
            xi = xi xor 1
        }
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun getOpacity(): Int {
        // Reported as translucent because both paints are translucent.
        return PixelFormat.TRANSLUCENT
    }
}
