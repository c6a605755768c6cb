@file:JvmName("PicassoBitmap")

package app.dialogs

import android.graphics.Bitmap
import com.squareup.picasso.RequestCreator

/**
 * Loads the request's bitmap synchronously (see RequestCreator.bitmap); null on failure.
 */
fun getBitmap(creator: RequestCreator): Bitmap? = creator.bitmap
