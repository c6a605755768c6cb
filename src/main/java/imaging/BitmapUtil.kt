package imaging

import android.graphics.Bitmap
import android.graphics.Matrix

object BitmapUtil {
    /**
     * Returns the bitmap turned clockwise by [degrees]. For 0 (mod 360) the same bitmap is
     * returned; otherwise a new one, and the source is recycled.
     */
    @JvmStatic
    fun rotate(bitmap: Bitmap, degrees: Int): Bitmap {
        if (degrees % 360 == 0) return bitmap
        val matrix = Matrix()
        matrix.postRotate(degrees.toFloat())
        val result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        if (result !== bitmap) bitmap.recycle()
        return result
    }
}
