/*
 * One cover load result: an optional bitmap and an instant-reveal flag.
 */
package app.landscape.card

import android.graphics.Bitmap

data class LoadingResult(
    val bitmap: Bitmap?,
    val instantReveal: Boolean = false
)
