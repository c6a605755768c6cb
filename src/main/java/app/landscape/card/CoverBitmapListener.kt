/*
 * Receives a possibly null cover bitmap and, when one arrives, shows it center-cropped in the
 * image view; a null bitmap leaves the view unchanged.
 */
package app.landscape.card

import android.graphics.Bitmap
import android.widget.ImageView

internal class CoverBitmapListener(
    private val imageView: ImageView
) : (Bitmap?) -> Unit {
    override fun invoke(bitmap: Bitmap?) {
        onBitmapLoaded(bitmap)
    }

    private fun onBitmapLoaded(bitmap: Bitmap?) {
        if (bitmap != null) {
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageView.setImageBitmap(bitmap)
        }
    }
}
