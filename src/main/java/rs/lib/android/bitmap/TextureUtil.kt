/*
 * Copies Android bitmap pixels into CPU-side textures: whole ARGB pixels go into an
 * IntBufferTexture, and one 8-bit channel goes into a ByteBufferTexture. The channel ids are the
 * constants 0..3, which createChannelTexture turns into a bit shift. Any other id reads alpha.
 */
package rs.lib.android.bitmap

import android.graphics.Bitmap

/**
 * Copies Android bitmaps into CPU textures.
 */
object TextureUtil {
    private const val CHANNEL_RED = 0
    private const val CHANNEL_GREEN = 1
    private const val CHANNEL_BLUE = 2
    private const val CHANNEL_ALPHA = 3

    @JvmStatic
    fun getRedChannelId(): Int = CHANNEL_RED

    @JvmStatic
    fun getAlphaChannelId(): Int = CHANNEL_ALPHA

    @JvmStatic
    @JvmOverloads
    fun createTexture(bitmap: Bitmap, key: String, transparentPixelColor: Int = 0xFFFFFF): IntBufferTexture {
        val texture = IntBufferTexture.create(key)
        texture.setPixels(bitmap, transparentPixelColor)
        return texture
    }

    /**
     * One channel of the bitmap (red, green, blue or alpha), one byte a pixel.
     */
    @JvmStatic
    fun createChannelTexture(bitmap: Bitmap, channel: Int, key: String?): ByteBufferTexture {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        // The shift picks one byte of the ARGB int. For example, 0x80FF4020 with green (shift 8)
        // gives 0x40. Unknown ids take 24, the alpha byte.
        val shift = when (channel) {
            CHANNEL_RED -> 16
            CHANNEL_GREEN -> 8
            CHANNEL_BLUE -> 0
            else -> 24
        }
        val bytes = ByteArray(w * h)
        for (i in pixels.indices) {
            // toByte makes channel values above 127 negative; for example, 0xFF is stored as -1.
            bytes[i] = ((pixels[i] ushr shift) and 0xff).toByte()
        }
        // A null key becomes an empty string.
        return ByteBufferTexture(key ?: "", w, h, bytes)
    }
}
