/*
 * Shows a footer of at most one row whose kind follows a LoadState. DEFAULT shows no row, ERROR
 * shows a retry row and PROGRESS shows a loading row. The view type is the state's ordinal, which
 * onCreateViewHolder turns back into a LoadState.
 */
package app.landscape.card

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import core.Logger
import app.stations.LoadState
import views.inflater
import yo.app.R

open class FooterAdapter : RecyclerView.Adapter<CardViewHolder>() {
    var retryListener: ErrorViewHolder.RetryListener? = null
    /**
     * Every assignment refreshes the whole adapter, even when the value is unchanged.
     */
    var state: LoadState = LoadState.DEFAULT
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onBindViewHolder(viewHolder: CardViewHolder, position: Int) {
        viewHolder.bind()
    }

    override fun getItemCount(): Int {
        // DEFAULT means no footer; any other state shows exactly one row.
        return if (state == LoadState.DEFAULT) 0 else 1
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // The ordinal lets each state get its own recycled view type, decoded by
        // LoadState.fromOrdinal.
        return state.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        Logger.i("FooterViewAdapter", "onCreateViewHolder: state=$viewType")

        val layoutInflater = parent.inflater
        val state = LoadState.fromOrdinal(viewType)
        return when (state) {
            LoadState.ERROR -> {
                val itemView = layoutInflater.inflate(R.layout.error_item_layout, parent, false)
                ErrorViewHolder(itemView, retryListener)
            }
            LoadState.PROGRESS -> {
                val itemView = layoutInflater.inflate(R.layout.loading_item_layout, parent, false)
                LoadingViewHolder(itemView)
            }
            else -> throw IllegalArgumentException("Not implemented")
        }
    }


}
