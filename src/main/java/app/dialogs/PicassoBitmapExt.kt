@file:JvmName("PicassoBitmapExt")

package app.dialogs

import android.graphics.Bitmap
import com.squareup.picasso.RequestCreator

/**
 * Loads this request's bitmap synchronously (see RequestCreator.bitmap); null on failure.
 */
fun RequestCreator.getBitmap(): Bitmap? = bitmap
