package rs.lib.android.bitmap

/**
 * Native memory held by pixel buffers.
 */
object ByteBufferUtil {
    @JvmStatic
    fun getAllocatedSize(): Long = RsBitmap.allocatedSize()
}
