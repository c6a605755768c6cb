package ge

import android.graphics.Matrix
import android.graphics.Rect

/** Photo-to-view matrices of the editor's preview. */
object PhotoMatrices {
    /** Scales the photo to cover [rect] (centre crop) and centres it there. */
    @JvmStatic
    fun cropMatrix(photoWidth: Int, photoHeight: Int, rect: Rect, out: Matrix) {
        val scale = maxOf(rect.width().toFloat() / photoWidth, rect.height().toFloat() / photoHeight)
        out.reset()
        out.setScale(scale, scale)
        out.postTranslate(rect.left + (rect.width() - photoWidth * scale) / 2f, rect.top + (rect.height() - photoHeight * scale) / 2f)
    }

    /** Scales the photo to fit inside the view (whole photo visible) and centres it. */
    @JvmStatic
    fun fitMatrix(viewWidth: Int, viewHeight: Int, photoWidth: Int, photoHeight: Int, out: Matrix) {
        val scale = minOf(viewWidth.toFloat() / photoWidth, viewHeight.toFloat() / photoHeight)
        out.reset()
        out.setScale(scale, scale)
        out.postTranslate((viewWidth - photoWidth * scale) / 2f, (viewHeight - photoHeight * scale) / 2f)
    }
}
