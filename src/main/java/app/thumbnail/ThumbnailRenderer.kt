package app.thumbnail

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Shader
import app.photo.PhotoData

/**
 * Renders a still preview of a photo landscape: a sky for the given local hour drawn where the mask
 * is opaque (the sky area, as the eraser and the sky-mask server write it), and the photo where the
 * mask is transparent.
 */
object ThumbnailRenderer {
    /**
     * [mask] and [photo] must have the same size; the result has that size. Hours 7 to 17 give a day
     * sky, 5-6 and 18-19 a dawn or dusk sky, other hours a night sky.
     */
    @JvmStatic
    fun render(localHour: Int, photo: Bitmap, mask: Bitmap): Bitmap {
        val width = photo.width
        val height = photo.height
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        drawSky(canvas, width, height, localHour)

        // The photo is cut out where the mask's alpha is (the sky) in its own layer, then laid over the sky.
        val layer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val layerCanvas = Canvas(layer)
        layerCanvas.drawBitmap(photo, 0f, 0f, null)
        val maskPaint = Paint(Paint.FILTER_BITMAP_FLAG)
        maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        layerCanvas.drawBitmap(mask, Rect(0, 0, mask.width, mask.height), Rect(0, 0, width, height), maskPaint)
        canvas.drawBitmap(layer, 0f, 0f, null)
        layer.recycle()
        return result
    }

    /**
     * A square thumbnail of [side] pixels of the loaded photo data, centre-cropped, with the sky at
     * the current hour. Without a mask the photo alone is shown. The app's photo data keeps the photo
     * in maskBitmap and the mask in photoBitmap (PhotoLandscapeHelper loads them so, PhotoSaver
     * writes photoBitmap as mask.png).
     */
    @JvmStatic
    fun render(photoData: PhotoData, side: Int): Bitmap {
        val photo = checkNotNull(photoData.maskBitmap)
        val mask = photoData.photoBitmap
        val hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        val full = if (mask != null) render(hour, photo, mask) else photo
        val srcSide = minOf(full.width, full.height)
        val left = (full.width - srcSide) / 2
        val top = (full.height - srcSide) / 2
        val result = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        Canvas(result).drawBitmap(full, Rect(left, top, left + srcSide, top + srcSide), Rect(0, 0, side, side), Paint(Paint.FILTER_BITMAP_FLAG))
        if (full !== photo) full.recycle()
        return result
    }

    private fun drawSky(canvas: Canvas, width: Int, height: Int, hour: Int) {
        val (top, bottom) = when (hour) {
            in 7..17 -> Pair(0xff3a7bd5.toInt(), 0xffa8d4f5.toInt())
            5, 6, 18, 19 -> Pair(0xff2c3e70.toInt(), 0xfff3a35c.toInt())
            else -> Pair(0xff05070f.toInt(), 0xff1c2541.toInt())
        }
        val paint = Paint()
        paint.shader = LinearGradient(0f, 0f, 0f, height.toFloat(), top, bottom, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }
}
