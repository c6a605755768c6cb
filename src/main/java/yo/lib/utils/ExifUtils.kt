package yo.lib.utils

import android.media.ExifInterface
import app.config2.Log2
import java.io.IOException
import java.io.InputStream

object ExifUtils {

    /**
     * Clockwise rotation in degrees (0, 90, 180 or 270) that the EXIF orientation of the image asks
     * for. Streams without EXIF, or unreadable ones, give 0. The stream is read but not closed.
     */
    @JvmStatic
    fun getRotation(stream: InputStream?): Int {
        if (stream == null) return 0
        val orientation = try {
            ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: IOException) {
            Log2.warn("ExifUtils.getRotation(), " + e.message)
            return 0
        }
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSPOSE -> 90
            ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180
            ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSVERSE -> 270
            else -> 0
        }
    }
}
