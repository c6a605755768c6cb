package rs.lib.android.bitmap

import java.nio.Buffer

/**
 * Pixels held in CPU memory, ready to be uploaded to a GL texture: RGBA (4 bytes a pixel) or
 * GRAYSCALE (1 byte a pixel).
 */
abstract class Texture(val key: String) {
    enum class PixelFormat {
        RGBA, GRAYSCALE
    }

    var width = 0
        protected set
    var height = 0
        protected set
    var pixelFormat = PixelFormat.RGBA
        protected set

    /**
     * The pixels, null once released.
     */
    abstract fun getBuffer(): Buffer?

    val isEmpty: Boolean
        get() = getBuffer() == null || width == 0 || height == 0

    /**
     * Frees the pixels; the texture is empty afterwards.
     */
    open fun release() {
        RsBitmap.unregister(this)
        width = 0
        height = 0
    }

    /**
     * Frees the pixels; key names the loader that releases them (the key they were loaded
     * under).
     */
    fun release(@Suppress("UNUSED_PARAMETER") key: String?) {
        release()
    }

    protected fun register(bytes: Long) {
        RsBitmap.register(this, bytes)
    }
}
