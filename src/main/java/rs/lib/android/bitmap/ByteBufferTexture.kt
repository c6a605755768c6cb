package rs.lib.android.bitmap

import java.nio.Buffer
import java.nio.ByteBuffer

/**
 * One byte a pixel (a grayscale or single-channel mask), row-major, backed by an array.
 */
class ByteBufferTexture(key: String, width: Int, height: Int, bytes: ByteArray) : Texture(key) {
    private var data: ByteBuffer? = ByteBuffer.wrap(bytes)

    init {
        this.width = width
        this.height = height
        pixelFormat = PixelFormat.GRAYSCALE
        register(bytes.size.toLong())
    }

    override fun getBuffer(): Buffer? = data

    override fun release() {
        data = null
        super.release()
    }
}
