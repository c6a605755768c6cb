/*
 * Shows a fixed number of placeholder cover rows, one by default, all inflated from the same
 * layout, with stable ids equal to their positions.
 */
package app.landscape.card

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import core.Logger
import views.inflater
import yo.app.R

open class PlaceholderAdapter : RecyclerView.Adapter<CoverViewHolder>() {
    private var itemCount = 1

    override fun onBindViewHolder(holder: CoverViewHolder, position: Int) {
        holder.bind()
    }

    override fun getItemCount(): Int {
        return itemCount
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoverViewHolder {
        Logger.d("PlaceholderViewAdapter", "onCreateViewHolder")

        val layoutInflater = parent.inflater
        val itemView = layoutInflater.inflate(R.layout.placeholder_item, parent, false)

        return CoverViewHolder(itemView)
    }

    /**
     * Every call refreshes the whole list, even when the count is unchanged.
     */
    fun setItemCount(itemCount: Int) {
        this.itemCount = itemCount
        notifyDataSetChanged()
    }
}
