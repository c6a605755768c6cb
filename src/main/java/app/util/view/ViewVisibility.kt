package app.util.view

import android.view.View

/**
 * Shows the view (VISIBLE) or removes it from the layout (GONE); a null view is left alone.
 */
fun setVisibleOrGone(view: View?, visible: Boolean) {
    view?.setVisibleOrGone(visible)
}
