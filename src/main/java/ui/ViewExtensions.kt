@file:JvmName("ViewExtensions")

package ui

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.Toast

fun View.setVisibleOrGone(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * dp converted to whole pixels for this context's screen density.
 */
fun Context.dp(value: Int): Int {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}

/**
 * Toast.LENGTH_LONG for true, Toast.LENGTH_SHORT for false.
 */
fun Boolean.toastDuration(): Int = if (this) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
