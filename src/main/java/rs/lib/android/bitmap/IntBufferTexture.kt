/*
 * Turns a bitmap into a direct RGBA byte buffer. After create, call setPixels or one of the load
 * methods; each call replaces the buffer and the registered size. setPixels reads the ARGB ints of
 * the bitmap and writes r, g, b, a bytes per pixel. The size is registered with RsBitmap until
 * release drops the buffer.
 */
package rs.lib.android.bitmap

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * RGBA pixels, 4 bytes a pixel in r, g, b, a order, as glTexImage2D takes them.
 */
class IntBufferTexture private constructor(key: String) : Texture(key) {
    private var data: ByteBuffer? = null

    override fun getBuffer(): Buffer? = data

    fun setPixels(bitmap: Bitmap, transparentPixelColor: Int = 0xFFFFFF) {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val b = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
        // With the default 0xFFFFFF, tr, tg and tb are all 255.
        val tr = (transparentPixelColor shr 16) and 0xff
        val tg = (transparentPixelColor shr 8) and 0xff
        val tb = transparentPixelColor and 0xff
        for (p in pixels) {
            // Bitmap.getPixels gives ARGB ints, so alpha is the top byte.
            val a = (p ushr 24) and 0xff
            if (a == 0) {
                // Fully transparent pixels get the given color, so filtering at edges blends
                // toward it instead of toward black.
                b.put(tr.toByte()).put(tg.toByte()).put(tb.toByte()).put(0)
            } else {
                b.put(((p shr 16) and 0xff).toByte()).put(((p shr 8) and 0xff).toByte())
                    .put((p and 0xff).toByte()).put(a.toByte())
            }
        }
        // The puts advanced the position; resetting it lets a reader start at the first pixel.
        b.position(0)
        data = b
        width = w
        height = h
        pixelFormat = PixelFormat.RGBA
        // Replaces this texture's entry in RsBitmap; a 256×256 bitmap registers 262144 bytes.
        register((w * h * 4).toLong())
    }

    fun loadFromAsset(assetManager: AssetManager, path: String) {
        val bitmap = assetManager.open(path).use { BitmapFactory.decodeStream(it) }
            ?: throw IOException("bitmap decode failed, asset=$path")
        setPixels(bitmap)
        // The pixels have been copied, so the bitmap is not kept.
        bitmap.recycle()
    }

    fun loadFromPath(path: String) {
        val bitmap = BitmapFactory.decodeFile(path) ?: throw IOException("bitmap decode failed, path=$path")
        setPixels(bitmap)
        bitmap.recycle()
    }

    override fun release() {
        data = null
        super.release()
    }

    companion object {
        @JvmStatic
        fun create(key: String): IntBufferTexture = IntBufferTexture(key)
    }
}
