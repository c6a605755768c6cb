/*
 * Defines the bind(position, item) contract for list row holders, plus a factory that wraps a bind
 * lambda so a row can be bound without its own holder class.
 */
package app.weather.list

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.stations.ListItem

abstract class BaseViewHolder : RecyclerView.ViewHolder {
    constructor(itemView: View) : super(itemView)

    abstract fun bind(position: Int, item: ListItem)

    companion object Factory {
        fun create(itemView: View, onBind: (position: Int, item: ListItem, itemView: View) -> Unit):
                BaseViewHolder {
            return BoundItemHolder(onBind, itemView)
        }

        private class BoundItemHolder(val onBind: (position: Int, item: ListItem, itemView: View) -> Unit,
                                     val boundView: View)
            : BaseViewHolder(boundView) {

            override fun bind(position: Int, item: ListItem) {
                // Passes the view captured at construction, so the lambda can look up child views
                // without keeping its own reference.
                onBind(position, item, boundView)
            }
        }
    }
}
