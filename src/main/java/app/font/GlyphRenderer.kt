/*
 * Rasterizes single characters of one font style into padded bitmaps, caches them by code point
 * and places each into the shared font texture on demand. getGlyph renders a missing glyph through
 * renderGlyph, then packs its bitmap via the owning TextureFontManager whenever its texture region
 * is null. invalidateTextures clears those regions so later lookups repack the kept bitmaps, while
 * recycleAll frees the bitmaps themselves. The canvas and paints are shared with a
 * StringBitmapCache, which exists only for right-to-left layouts.
 */
package app.font

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextPaint
import android.util.SparseArray
import app.config2.DensityBuckets
import app.i18n.Localization
import events.EventSource
import events.FontStyle
import app.device.DeviceInfo
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureRegion

class GlyphRenderer(private val fontManager: EventSource, style: FontStyle) {
    /**
     * Keyed by code point; neither recycleAll nor invalidateTextures removes entries.
     */
    private val glyphCache: SparseArray<GlyphBitmap>
    val canvas: Canvas
    val textPaint: TextPaint
    val fillPaint: Paint

    private val charBuffer = CharArray(1)
    private val widthBuffer = FloatArray(1)
    private val bounds: Rect = Rect()
    private val descent: Int
    val ascent: Int

    val stringCache: StringBitmapCache?

    init {
        val typeface = Typeface.create(style.fontFamily, Typeface.NORMAL)

        canvas = Canvas()
        glyphCache = SparseArray()

        // Transparent fill for the glyph background
        fillPaint = Paint().apply {
            color = Color.TRANSPARENT
            this.style = Paint.Style.FILL
        }

        textPaint = TextPaint().apply {
            this.typeface = typeface
            isAntiAlias = true
            color = Color.WHITE
            textSize = style.textSize
        }

        val metrics = textPaint.fontMetricsInt
        ascent = metrics.ascent
        descent = metrics.descent

        // Must stay after the canvas and paint assignments, because StringBitmapCache copies them
        // when constructed.
        stringCache = if (Localization.isRtlLayout) StringBitmapCache(this) else null
    }

    /**
     * Ascent is negative, so e.g. ascent -12 and descent 4 give 16.
     */
    val lineHeight: Int
        get() = descent - ascent

    companion object {
        /**
         * Shared by all renderers: incremented per rendered glyph bitmap, decremented per recycled
         * one.
         */
        private var liveBitmapCount = 0
    }

    private fun renderGlyph(codepoint: Int): GlyphBitmap {
        Character.toChars(codepoint, charBuffer, 0)
        textPaint.getTextWidths(charBuffer, 0, 1, widthBuffer)
        textPaint.getTextBounds(charBuffer, 0, 1, bounds)
        var offsetX = bounds.left
        var offsetY = bounds.top
        val charWidth = bounds.width()
        val charHeight = bounds.height()
        // The width is truncated, and a result of 0 (e.g. from 0.6) becomes 1, so every glyph
        // moves the pen.
        val advance = widthBuffer[0].toInt().takeIf { it != 0 } ?: 1
        val bitmapY: Int
        val bitmapX: Int
        // Blank glyphs get an undrawn advance-by-advance square and keep offsets of 0.
        val isBlank = Character.isWhitespace(codepoint) || charHeight == 0 || charWidth == 0
        val padding = (2 + DensityBuckets.INSTANCE.scaleFor(DeviceInfo.density.toInt())).toInt()
        if (isBlank) {
            bitmapX = advance
            bitmapY = advance
        }
        else {
            // E.g. bounds left 1, top -10, width 8, height 10, padding 3, ascent -12 give a 14x16
            // bitmap, offsetX 4 and offsetY 10 - 12 + 3 = 1.
            bitmapX = padding * 2 + charWidth
            bitmapY = padding * 2 + charHeight
            offsetX += padding
            offsetY = -offsetY + ascent + padding

            if (charWidth <= 0 || charHeight <= 0)
                throw RuntimeException("letterW=$charWidth, letterH=$charHeight, text=${String(charBuffer)} bitmap width and height must be > 0")
        }
        val bmp = Bitmap.createBitmap(
            bitmapX, bitmapY, Bitmap.Config.ARGB_8888
        )
        val glyphBitmap = GlyphBitmap(bmp).apply {
            this.advance = advance
            if (!isBlank) {
                this.offsetX = offsetX
                this.offsetY = offsetY
            }
        }

        liveBitmapCount++

        canvas.setBitmap(glyphBitmap.bitmap)
        canvas.drawRect(
            0f, 0f,
            bitmapX.toFloat(),
            bitmapY.toFloat(),
            fillPaint
        )
        if (!isBlank) {
            // Subtracting the bounds origin from padding puts the ink box padding pixels in from
            // the top-left corner; in the example it draws at (2, 13).
            canvas.drawText(
                charBuffer, 0, 1,
                (padding - bounds.left).toFloat(),
                (padding - bounds.top).toFloat(),
                textPaint
            )
        }

        return glyphBitmap
    }

    /**
     * Each call takes new texture space, because packBitmap always advances its cursor, so the
     * shown callers only call it when the texture is null.
     */
    fun toTextureRegion(ci: GlyphBitmap): TextureRegion {
        val bmp = ci.bitmap
        // The cast throws unless this renderer was created by a TextureFontManager.
        val position = (fontManager as TextureFontManager).packBitmap(bmp)
        val sliceRect = Rectangle(
            position.first.toFloat(),
            position.second.toFloat(),
            bmp.width.toFloat(),
            bmp.height.toFloat()
        )
        return TextureRegion((fontManager as TextureFontManager).texture, sliceRect)
    }

    /**
     * Cache entries stay in place, holding the recycled bitmaps.
     */
    fun recycleAll() {
        for (i in 0..<glyphCache.size()) {
            val glyph = glyphCache.valueAt(i)
            glyph.bitmap.recycle()

            liveBitmapCount--
            glyph.texture = null
        }
    }

    /**
     * Called on texture reload; bitmaps are kept, and getGlyph repacks each one on its next
     * request.
     */
    fun invalidateTextures() {
        for (i in 0..<glyphCache.size()) {
            glyphCache.valueAt(i).texture = null
        }
    }

    fun getGlyph(codepoint: Int): GlyphBitmap {
        var glyph = glyphCache.get(codepoint)
        if (glyph == null) {
            glyph = renderGlyph(codepoint)
            glyphCache.put(codepoint, glyph)
        }

        // Also repacks glyphs whose regions were cleared by invalidateTextures.
        if (glyph.texture == null)
            glyph.texture = this.toTextureRegion(glyph)

        return glyph
    }
}
