/*
 * Card header holder that rebuilds its content on each bind: it clears the item view, inflates
 * either the portrait or the landscape header layout into it and passes the inflated view to the
 * optional callback. The adapter sets that callback to null when the holder is recycled, so later
 * binds inflate without notifying anyone.
 */
package app.landscape.card

import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.util.view.layoutInflater
import core.AppContext
import app.device.DeviceInfo
import app.config2.Log2
import yo.app.R

/**
 * Common card header.
 */
class HeaderViewHolder(itemView: View, headerCallback: HeaderCallback?) : RecyclerView.ViewHolder(itemView) {
    private val context = AppContext.getInstance().getContext()
    private var callback: HeaderCallback? = headerCallback

    /**
     * Any one of the three conditions selects the portrait layout; only when all are false is the
     * landscape variant used.
     */
    private fun isPortraitLayout(): Boolean {
        return DeviceInfo.forcePortraitLayout || DeviceInfo.isCompactScreen || context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
    }

    fun bind() {
        Log2.debug("HeaderViewHolder", "bind")
        val itemView = itemView as ViewGroup
        // Clearing first keeps a repeated bind from stacking a second header layout under the
        // first.
        itemView.removeAllViews()
        val layoutId = if (isPortraitLayout()) R.layout.landscape_card_header_layout else R.layout.landscape_card_header_layout_land
        val view = itemView.layoutInflater().inflate(layoutId, itemView, true)
        callback?.onViewInflated(view)
    }

    fun setCallback(headerCallback: HeaderCallback?) {
        this.callback = headerCallback
    }

    interface HeaderCallback {
        fun onViewInflated(view: View)
    }
}
