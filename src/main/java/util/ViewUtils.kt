package util

import android.view.View

/**
 * Shows the view (VISIBLE) or removes it from the layout (GONE); a null view is left alone.
 */
fun setVisibleOrGone(view: View?, visible: Boolean) {
    if (view == null) return
    view.visibility = if (visible) View.VISIBLE else View.GONE
}
