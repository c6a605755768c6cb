package app.bitmap

import android.graphics.Bitmap

/**
 * Captures what GL has drawn.
 */
object BitmapCapture {
    /**
     * The rectangle of the current frame buffer as a bitmap; call on the GL thread.
     */
    @JvmStatic
    fun capture(x: Int, y: Int, width: Int, height: Int): Bitmap = BitmapUtils.readPixels(x, y, width, height)
}
