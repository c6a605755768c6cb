/*
 * Shows the view or hides it with GONE; a null view is ignored.
 */
package viewutils

import android.view.View

fun setVisibleOrGone(view: View?, visible: Boolean) {
    view?.visibility = if (visible) View.VISIBLE else View.GONE
}
