/*
 * Turns a photo stream into JPEG bytes sized for inference. The longest side is limited to
 * maxSize, EXIF rotation is applied and the result is encoded at quality 70 into preparedBytes.
 * The whole stream is read into memory once, so the same bytes serve a bounds-only pass, the real
 * decode and the EXIF read. Oversized photos are decoded subsampled and then rescaled exactly.
 * preparedBytes stays null if opening the stream, decoding, scaling or compression fails.
 */
package app.obrorio

import app.config2.Log2
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import app.photo.PhotoLandscapeHelper
import core.AppContext
import platform.logDebug
import rs.lib.task2.ThreadTask
import yo.lib.utils.ExifUtils
import yo.lib.utils.stream.BitmapStreamProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

class PreparePhotoForInferenceTask(
    private val imageStreamProvider: BitmapStreamProvider,
    private val maxSize: Int
) : ThreadTask() {

    init {
        AppContext.instance.init()
    }

    var preparedBytes: ByteArray? = null
        private set

    override fun doRun() {
        val stream: InputStream
        try {
            stream = imageStreamProvider.openStream()
        } catch (e: Exception) {
            Log2.exception(e)
            return
        }

        val bytes = stream.readBytes()
        stream.close()
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        logDebug("PreparePhotoForInferenceTask", "run: source=${options.outWidth}x${options.outHeight}, maxSize=$maxSize")
        var bitmap: Bitmap?
        val f: Float = if (options.outWidth.toFloat() > maxSize || options.outHeight.toFloat() > maxSize) {
            max(options.outWidth, options.outHeight).toFloat() / maxSize
        } else 1f
        if (f > 1f) {
            options.inJustDecodeBounds = false
            // f is floored, to 3 in that example, before calcSampleSize turns it into the
            // decoder's sample size, so the decoded bitmap may still exceed maxSize.
            options.inSampleSize = PhotoLandscapeHelper.calcSampleSize(floor(f).roundToInt(), false)
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            // Rescales by the longest side: a 2000x1500 decode gives f1 = 1024/2000 = 0.512 and a
            // 1024x768 bitmap.
            if (bitmap.width > maxSize || bitmap.height > maxSize) {
                val f1 = maxSize.toFloat() / max(bitmap.width, bitmap.height).toFloat()
                val scaled = Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * f1).roundToInt(),
                    (bitmap.height * f1).roundToInt(),
                    false
                )
                if (scaled == null) {
                    bitmap.recycle()
                    return
                }
                bitmap.recycle()
                bitmap = scaled
            }
        } else {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options())
        }
        if (bitmap == null) return

        // BitmapFactory does not apply EXIF orientation, so rotation is read from the original
        // bytes and applied by hand. A 90 or 270 degree turn swaps width and height, which both
        // remain within maxSize.
        val exifStream = ByteArrayInputStream(bytes)
        val rotation = ExifUtils.getRotation(exifStream)
        exifStream.close()
        logDebug("PreparePhotoForInferenceTask", "run: rotation=$rotation")
        if (rotation != 0) {
            val matrix = Matrix().apply { setRotate(rotation.toFloat()) }
            val newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
            bitmap.recycle()
            bitmap = newBitmap
        }

        val outStream = ByteArrayOutputStream()
        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outStream)) {
            logDebug("PreparePhotoForInferenceTask", "run: result ${bitmap.width}x${bitmap.height}")
            preparedBytes = outStream.toByteArray()
        }
        bitmap.recycle()
    }
}
