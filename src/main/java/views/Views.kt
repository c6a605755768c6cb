/*
 * Null-tolerant visibility switch and a LayoutInflater shortcut for view groups.
 */
package views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/** Inflater of the view's context. */
val ViewGroup.inflater: LayoutInflater
    get() = LayoutInflater.from(context)

/**
 * A null view is ignored; GONE also frees the view's layout space.
 */
fun setVisibleOrGone(view: View?, visible: Boolean) {
    view?.visibility = if (visible) View.VISIBLE else View.GONE
}
