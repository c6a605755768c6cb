/*
 * Visibility and tint helpers for views and progress bars.
 */
@file:JvmName("ViewUtilKt")

package viewutil

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ProgressBar
import androidx.core.content.ContextCompat

fun View.setVisibleOrGone(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * INVISIBLE, unlike GONE, keeps the view's space in the layout.
 */
fun View.setVisibleOrInvisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

/**
 * Checks only the view's own flag, not whether its parents are shown.
 */
fun isVisible(view: View): Boolean = view.visibility == View.VISIBLE

/**
 * Tints both the indeterminate and the determinate drawable of the bar with the color resource.
 */
fun tintProgressBar(bar: ProgressBar, colorRes: Int) {
    val color = ContextCompat.getColor(bar.context, colorRes)
    // SRC_IN keeps each drawable's shape and alpha but replaces its colour; a null drawable is
    // skipped.
    val filter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    bar.indeterminateDrawable?.colorFilter = filter
    bar.progressDrawable?.colorFilter = filter
}
