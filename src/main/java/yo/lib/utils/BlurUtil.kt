package yo.lib.utils

import android.content.Context
import android.graphics.Bitmap
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Gaussian-like blur of bitmaps (three box blur passes), done on a scaled down copy to be fast.
 */
class BlurUtil(context: Context) {

    private val context: Context = context.applicationContext ?: context
    private var disposed = false

    /**
     * Blurs the bitmap with the radius in pixels of the source. The work is done at scale (0.25
     * means a quarter of the size, with the radius scaled the same way) and the result is scaled
     * back to the source size. The source is not changed.
     */
    fun blurWithSampling(source: Bitmap, radius: Float, scale: Float): Bitmap {
        check(!disposed) { "BlurUtil is disposed" }
        val k = if (scale <= 0f || scale > 1f) 1f else scale
        val w = max(1, (source.width * k).roundToInt())
        val h = max(1, (source.height * k).roundToInt())
        val small = if (w == source.width && h == source.height) {
            source.copy(Bitmap.Config.ARGB_8888, true)
        } else {
            Bitmap.createScaledBitmap(source, w, h, true)
        }
        val blurred = blur(small, radius * k)
        if (w == source.width && h == source.height) return blurred
        val result = Bitmap.createScaledBitmap(blurred, source.width, source.height, true)
        if (blurred !== result) blurred.recycle()
        return result
    }

    /**
     * Blurs the bitmap in place (a mutable ARGB copy when it is not mutable) and returns it.
     */
    fun blur(bitmap: Bitmap, radius: Float): Bitmap {
        val b = if (bitmap.isMutable && bitmap.config == Bitmap.Config.ARGB_8888) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val r = radius.roundToInt()
        if (r < 1) return b
        val w = b.width
        val h = b.height
        val pixels = IntArray(w * h)
        b.getPixels(pixels, 0, w, 0, 0, w, h)
        // three box blurs come close to a gaussian blur
        val box = max(1, r / 3)
        val tmp = IntArray(w * h)
        for (pass in 0 until 3) {
            boxBlurH(pixels, tmp, w, h, box)
            boxBlurV(tmp, pixels, w, h, box)
        }
        b.setPixels(pixels, 0, w, 0, 0, w, h)
        return b
    }

    private fun boxBlurH(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int) {
        for (y in 0 until h) {
            val row = y * w
            var a = 0; var rr = 0; var g = 0; var bb = 0
            // window [x - r, x + r], clamped at the edges
            for (i in -r..r) {
                val p = src[row + i.coerceIn(0, w - 1)]
                a += p ushr 24; rr += (p shr 16) and 0xff; g += (p shr 8) and 0xff; bb += p and 0xff
            }
            val n = 2 * r + 1
            for (x in 0 until w) {
                dst[row + x] = ((a / n) shl 24) or ((rr / n) shl 16) or ((g / n) shl 8) or (bb / n)
                val pOut = src[row + (x - r).coerceIn(0, w - 1)]
                val pIn = src[row + (x + r + 1).coerceIn(0, w - 1)]
                a += (pIn ushr 24) - (pOut ushr 24)
                rr += ((pIn shr 16) and 0xff) - ((pOut shr 16) and 0xff)
                g += ((pIn shr 8) and 0xff) - ((pOut shr 8) and 0xff)
                bb += (pIn and 0xff) - (pOut and 0xff)
            }
        }
    }

    private fun boxBlurV(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int) {
        for (x in 0 until w) {
            var a = 0; var rr = 0; var g = 0; var bb = 0
            for (i in -r..r) {
                val p = src[i.coerceIn(0, h - 1) * w + x]
                a += p ushr 24; rr += (p shr 16) and 0xff; g += (p shr 8) and 0xff; bb += p and 0xff
            }
            val n = 2 * r + 1
            for (y in 0 until h) {
                dst[y * w + x] = ((a / n) shl 24) or ((rr / n) shl 16) or ((g / n) shl 8) or (bb / n)
                val pOut = src[(y - r).coerceIn(0, h - 1) * w + x]
                val pIn = src[(y + r + 1).coerceIn(0, h - 1) * w + x]
                a += (pIn ushr 24) - (pOut ushr 24)
                rr += ((pIn shr 16) and 0xff) - ((pOut shr 16) and 0xff)
                g += ((pIn shr 8) and 0xff) - ((pOut shr 8) and 0xff)
                bb += (pIn and 0xff) - (pOut and 0xff)
            }
        }
    }

    fun dispose() {
        disposed = true
    }
}
