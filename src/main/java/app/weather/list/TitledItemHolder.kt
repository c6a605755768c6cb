/*
 * Binds a list row's title and summary from a LocationListItem, hiding the summary when it is null
 * or empty; subclasses extend the binding by overriding bindTitleSummary.
 */
package app.weather.list

import android.view.View
import android.widget.TextView
import app.stations.ListItem
import app.stations.LocationListItem
import app.util.view.setVisibleOrGone

open class TitledItemHolder(itemView: View) : BaseViewHolder(itemView) {

    override fun bind(position: Int, item: ListItem) {
        // Any other item type throws IllegalStateException.
        check(item is LocationListItem)
        bindTitleSummary(position, item)
    }

    open fun bindTitleSummary(position: Int, item: LocationListItem) {
        titleView.text = item.nameText
        val summaryText = item.summary
        val hasSummary = summaryText != null && summaryText.isNotEmpty()
        val view = summaryView
        setVisibleOrGone(view, hasSummary)
        view.text = item.summary ?: ""
    }

    /**
     * Looked up with findViewById on every access rather than cached.
     */
    protected val titleView: TextView
        get() = itemView.findViewById<TextView>(ViewIds.title)

    protected val summaryView: TextView
        get() = itemView.findViewById<TextView>(ViewIds.summary)

}
