/*
 * Loads a Picasso request synchronously, logging any Throwable and returning null instead.
 */
package app.dialogs

import android.graphics.Bitmap
import com.squareup.picasso.RequestCreator
import app.config2.Log2

val RequestCreator.bitmap: Bitmap? get()=
    try {
        get()
    } catch (t: Throwable) {
        Log2.error("Picasso get error: $t")
        null
    }
