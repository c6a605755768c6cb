/*
 * Adapter for a single header row whose view and holder are inflated once and then returned on
 * every onCreateViewHolder call. The holder binds only once; refresh() clears the flag and
 * notifies position 0, so the next onBindViewHolder makes the holder re-inflate its content.
 */
package app.landscape.card

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.util.view.layoutInflater
import yo.app.R

class HeaderViewAdapter(private val callback: HeaderViewHolder.HeaderCallback) : RecyclerView.Adapter<HeaderViewHolder>() {
    private var headerView: View? = null
    private var headerHolder: HeaderViewHolder? = null
    /**
     * Stops repeated onBindViewHolder calls from re-inflating the header each time; only refresh()
     * sets it back to false.
     */
    private var headerBound = false

    override fun getItemCount(): Int {
        return 1
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder {
        if (headerView == null) {
            headerView = parent.layoutInflater().inflate(R.layout.landscape_card_header_view_item, parent, false)
            headerHolder = HeaderViewHolder(checkNotNull(headerView), callback).apply {
                // The cached holder is reused on every create call, so it is marked not
                // recyclable.
                setIsRecyclable(false)
            }
        }
        return checkNotNull(headerHolder)
    }

    override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) {
        if (!headerBound) {
            headerBound = true
            holder.bind()
        }
    }

    override fun onViewRecycled(holder: HeaderViewHolder) {
        holder.setCallback(null)
        super.onViewRecycled(holder)
    }

    fun refresh() {
        headerBound = false
        notifyItemChanged(0)
    }

}
