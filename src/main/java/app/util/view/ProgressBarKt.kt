/*
 * Tints both the indeterminate and the progress drawable with one colour resolved from a theme
 * attribute, using SRC_IN so each drawable keeps its own shape and alpha.
 */
@file:JvmName("ProgressBarKt")

package app.util.view

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.ProgressBar
import resources.resolveColor

fun ProgressBar.tintProgressBar(attr: Int) {
    val color = context.resolveColor(attr)
    val colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    indeterminateDrawable.colorFilter = colorFilter
    progressDrawable.colorFilter = colorFilter
}
