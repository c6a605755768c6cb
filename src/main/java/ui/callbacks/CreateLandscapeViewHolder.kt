/*
 * Shows a translated prompt card for creating a landscape and forwards its three click targets to
 * ViewCallbacks: the left icon to refresh, the right icon to release and the card to show. Each
 * bind also reads the callback's toggle state. It then either hands the buttons view to the
 * callback as a header or clears it.
 */
package ui.callbacks

import android.app.Activity
import android.view.View
import android.widget.TextView
import app.actionmode.CategoryViewItem
import app.actionmode.ToggleState
import app.i18n.Localization
import yo.app.R
import category.ui.BaseCategoryHolder
import java.lang.ref.WeakReference

class CreateLandscapeViewHolder(itemView: View, private val callback: ViewCallbacks) : BaseCategoryHolder(itemView) {

    /**
     * Starts as an empty weak reference until setActivity replaces it, so get() yields null before
     * that call.
     */
    private var activity = WeakReference<Activity>(null)

    /**
     * These getters call findViewById on every access instead of caching the view.
     */
    private val cardView: View
        get() = itemView.findViewById(R.id.card)

    private val leftIcon: View
        get() = itemView.findViewById(R.id.left_icon)

    private val rightIcon: View
        get() = itemView.findViewById(R.id.right_icon)

    private val textView: TextView
        get() = itemView.findViewById(R.id.text)

    init {
        textView.text = Localization.translate("Create landscape from your photo")
    }

    private fun applyState(state: ToggleState?) {
        // A null state compares false here, so it is treated like an inactive one and clears the
        // header.
        if (state?.active == true) {
            val titleView = itemView.findViewById<View>(R.id.buttons)
            callback.setHeaderView(titleView)
        } else {
            callback.clear()
        }
    }

    private fun onLeftIconClick(holder: CreateLandscapeViewHolder, view: View) {
        holder.callback.refresh()
    }

    private fun onRightIconClick(holder: CreateLandscapeViewHolder, view: View) {
        holder.callback.release()
    }

    private fun onCardClick(holder: CreateLandscapeViewHolder, view: View) {
        holder.callback.show()
    }

    override fun bindItem(position: Int, categoryViewItem: CategoryViewItem) {
        leftIcon.setOnClickListener { onLeftIconClick(this, it) }
        rightIcon.setOnClickListener { onRightIconClick(this, it) }
        cardView.setOnClickListener { onCardClick(this, it) }

        applyState(callback.getState())
    }

    override fun getThumbnailCount(): Int = 7

    fun setActivity(activity: WeakReference<Activity>) {
        this.activity = activity
    }


}
