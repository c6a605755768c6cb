package app.bitmap

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Bitmap helpers: rotation by degrees and reading the GL frame buffer.
 */
object BitmapUtils {
    /**
     * The bitmap turned clockwise by degrees (a multiple of 90 for photos); 0 returns it as is.
     */
    @JvmStatic
    fun rotate(bitmap: Bitmap, degrees: Int): Bitmap {
        if (degrees % 360 == 0) return bitmap
        val matrix = Matrix()
        matrix.postRotate(degrees.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Same as rotate(): degrees come from the photo's orientation tag.
     */
    @JvmStatic
    fun applyRotation(bitmap: Bitmap, degrees: Int): Bitmap = rotate(bitmap, degrees)

    /**
     * The pixels of the current GL frame buffer in the rectangle (GL's origin is the bottom
     * left, so rows are flipped to the bitmap's top-left origin). Call on the GL thread.
     */
    @JvmStatic
    fun readPixels(x: Int, y: Int, width: Int, height: Int): Bitmap {
        val buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer)
        val rgba = ByteArray(width * height * 4)
        buffer.position(0)
        buffer.get(rgba)
        val pixels = IntArray(width * height)
        for (row in 0 until height) {
            val src = (height - 1 - row) * width * 4
            for (col in 0 until width) {
                val i = src + col * 4
                val r = rgba[i].toInt() and 0xff
                val g = rgba[i + 1].toInt() and 0xff
                val b = rgba[i + 2].toInt() and 0xff
                val a = rgba[i + 3].toInt() and 0xff
                pixels[row * width + col] = (a shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
