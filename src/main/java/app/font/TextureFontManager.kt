/*
 * Gives out one GlyphRenderer per font style and packs their bitmaps row by row into a shared
 * atlas texture, starting at the corner given by the atlas frame "reserved". initFromAtlas must
 * run before any packing, since it sets the texture and the cursor. On texture reload, the
 * listener rewinds the cursor, clears every renderer's texture regions so glyphs repack on demand,
 * and fires changeEvent. dispose recycles glyph bitmaps and detaches that listener.
 */
package app.font

import android.graphics.Bitmap
import android.util.Pair
import events.EventSource
import events.FontStyle
import app.log.Log
import render.GlRenderer
import render.TextureManager
import rs.lib.android.pixi.GlTexture
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureAtlas
import java.util.HashMap
import kotlin.math.max

class TextureFontManager(private val renderer: GlRenderer) : EventSource() {

    companion object {
    }

    /**
     * Next free packing spot; rowHeight is the tallest bitmap in the current row.
     */
    private var cursorX = 0
    private var cursorY = 0
    private var rowHeight = 0

    private var reservedWidth = 0
    private var reservedHeight = 0
    private var reservedPadding = 0

    private val fonts = HashMap<FontStyle, GlyphRenderer>()

    override fun dispose() {
        for (tf in fonts.values)
            tf.recycleAll()

        if (this::texture.isInitialized)
            texture.onReload.remove(reloadListener)
    }

    lateinit var texture: GlTexture
        private set


    fun packBitmap(bitmap: Bitmap): Pair<Int, Int> {
        var x = cursorX
        var y = cursorY

        val w = bitmap.width
        val h = bitmap.height

        // E.g. reservedWidth 512, reservedPadding 512, cursorX 1010, w 14: 1010 + 14 + 1 = 1025 >=
        // 1024, so it moves to x 512 below the row.
        if (x + w + 1 >= reservedWidth + reservedPadding) {
            x = reservedWidth
            y = cursorY + rowHeight + 1
            rowHeight = 0
        }

        (renderer.textureManager as TextureManager).updateTextureRegion(texture, x, y, bitmap)

        cursorX = x
        cursorY = y

        val result = Pair(cursorX, cursorY)

        // A 1-pixel gap separates neighbouring bitmaps, and rows likewise.
        cursorX += w + 1
        rowHeight = max(h, rowHeight)

        // Requested after every pack, because the texture contents have changed.
        texture.requestMipmapsGeneration()
        return result
    }

    fun getFont(style: FontStyle): GlyphRenderer {
        var f = fonts.get(style)
        if (f == null) {
            f = GlyphRenderer(this, style)
            fonts[style] = f
        }

        return f
    }

    private val reloadListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            Log.log("FontManager.onTextureReload()")
            cursorX = reservedWidth
            cursorY = reservedHeight
            rowHeight = 0

            for (tf in fonts.values)
                tf.invalidateTextures()

            changeEvent.dispatch(null)
        }
    }

    fun initFromAtlas(textureAtlas: TextureAtlas) {
        // Throws if the atlas has no "reserved" frame; its left, top and width become
        // reservedWidth, reservedHeight and reservedPadding.
        val data = checkNotNull(textureAtlas.getFrameData("reserved"))

        reservedWidth = data.left.toInt()
        reservedHeight = data.top.toInt()
        reservedPadding = data.width.toInt()

        texture = textureAtlas.texture as GlTexture

        cursorX = reservedWidth
        cursorY = reservedHeight
        rowHeight = 0

        texture.onReload.add(reloadListener)
    }
}
