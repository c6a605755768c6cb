/*
 * Renders whole strings into tight bitmaps with the GlyphRenderer's paints and canvas, caches them
 * by exact string and packs each into the font texture whenever its region is missing. Unlike
 * single glyphs, strings get no padding, and renderString throws for a string with empty ink
 * bounds.
 */
package app.font

import android.graphics.Bitmap
import android.graphics.Rect
import java.util.HashMap

class StringBitmapCache(private val font: GlyphRenderer) {

    private val cache = HashMap<String, GlyphBitmap>()
    private val canvas = font.canvas
    private val bounds = Rect()

    private val textPaint = font.textPaint
    private val fillPaint = font.fillPaint

    private fun renderString(myText: String): GlyphBitmap {
        textPaint.getTextBounds(
            myText, 0, myText.length, bounds
        )

        // The advance is the ink-box width, e.g. bounds from 2 to 40 give 38, not the measured
        // text width.
        val advance = bounds.width()

        val offsetX = bounds.left
        val offsetY = bounds.top

        val bitmapW = bounds.width()
        val bitmapH = bounds.height()

        if (bitmapW <= 0 || bitmapH <= 0) {
            throw RuntimeException("bitmapW=$bitmapW, bitmapH=$bitmapH, myText=$myText bitmap width and hight must be > 0")
        }

        val bmp = Bitmap.createBitmap(
            bitmapW, bitmapH,Bitmap.Config.ARGB_8888)
        val glyphBitmap = GlyphBitmap(bmp).apply {
            this.advance = advance
            this.offsetX = offsetX
            // Same convention as glyph offsetY without padding: top -10 and ascent -12 give 10 -
            // 12 = -2.
            this.offsetY = -offsetY + font.ascent
        }

        canvas.setBitmap(glyphBitmap.bitmap)

        canvas.drawRect(
            0f, 0f, bitmapW.toFloat(), bitmapH.toFloat(), fillPaint
        )

        // Drawing at minus the bounds origin aligns the ink box with the bitmap's top-left corner.
        canvas.drawText(
            myText, 0,
            myText.length,
            -bounds.left.toFloat(),
            -bounds.top.toFloat(),
            textPaint
        )

        return glyphBitmap
    }

    fun getStringImage(s: String): GlyphBitmap {
        var glyph = cache[s]
        if (glyph == null) {
            glyph = renderString(s)
            cache[s] = glyph
        }

        // add back Strings which are cached, but not yet allocated in texture space
        if (glyph.texture == null)
            glyph.texture = font.toTextureRegion(glyph)

        return glyph
    }
}
