/*
 * Backs a RecyclerView that mixes provider rows, station weather cards, loading, error, header and
 * add-station rows. getItemViewType returns the ordinal of each item's type, and
 * onCreateViewHolder maps that ordinal to a layout and a holder. It also wires each holder's
 * clicks to the adapter's public callback properties, which must be set for events to reach the
 * caller. Items live in one private list that setItems replaces and addItems extends, and both
 * redraw every row. selectItem keeps a single checked provider, and refreshItem redraws one item
 * found by identity.
 */
package app.weather.list

import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.stations.ErrorItem
import app.stations.HeaderItem
import app.stations.ItemType
import app.stations.ListItem
import app.util.resources.ResourceLoader
import app.util.view.layoutInflater
import app.util.view.resolveColor
import app.util.view.setVisibleOrGone
import android.content.res.ColorStateList
import yo.app.R

class ProviderItemAdapter : RecyclerView.Adapter<BaseViewHolder>() {
    /**
     * Positions handed to holders and callbacks are indexes into this list.
     */
    private val items = ArrayList<ListItem>()
    /**
     * Called only from selectItem after the checked item changes; a click on the row that is
     * already checked does not call it.
     */
    var onPositionSelected: ((position: Int) -> Unit)? = null
    /**
     * Runs after every bind, including rebinds caused by scrolling or notifyItemChanged, so it can
     * fire many times for the same item.
     */
    var onStationBound: ((item: ListItem) -> Unit)? = null
    var onRetryButtonClick: (() -> Unit)? = null
    var onStationClick: ((position: Int) -> Unit)? = null
    var onLinkClick: ((position: Int) -> Unit)? = null
    var onHeaderClick: ((headerItem: HeaderItem) -> Unit)? = null

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.bind(position, items[position])
        onStationBound?.invoke(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // Branches on the ordinal returned by getItemViewType; an ordinal with no branch throws
        // Error, so every type used by the items must be handled here.
        return when (viewType) {
            ItemType.TYPE_PROVIDER.ordinal -> {
                val itemView = parent.layoutInflater().inflate(R.layout.provider_station_list_item, parent, false)
                val holder = ProviderViewHolder(itemView)
                // Provider clicks go through selectItem, which updates the checked flags before
                // any callback is notified.
                holder.onItemClick =
                        { position -> selectItem(position) }

                holder
            }
            ItemType.TYPE_STATION.ordinal -> {
                val itemView = parent.layoutInflater().inflate(R.layout.recycler_item_weather, parent, false)
                val holder = WeatherCardHolder(itemView)
                // The card forwards its position straight to onStationClick; unlike provider rows,
                // no adapter state changes.
                holder.clickListener =
                        { position -> onStationClick?.invoke(position) }

                holder
            }
            ItemType.TYPE_LOADING.ordinal -> {
                val itemView = parent.layoutInflater().inflate(R.layout.recycler_item_loading, parent, false)
                LoadingViewHolder(itemView)
            }
            ItemType.TYPE_ERROR.ordinal -> {
                val itemView = parent.layoutInflater().inflate(R.layout.recycler_item_error, parent, false)
                createErrorHolder(itemView)
            }

            ItemType.TYPE_HEADER.ordinal -> {
                val headerView = parent.layoutInflater().inflate(R.layout.list_header, parent, false)
                // Dimensions are read on each bind because the top padding depends on position:
                // row 0 gets list_header_spacing and later rows get list_header_top_padding.
                BaseViewHolder.create(headerView) { position: Int, item: ListItem, _: View ->
                    val horizontalMargin = parent.context.resources.getDimensionPixelSize(R.dimen.list_header_start_padding)
                    val verticalMargin = if (position == 0)
                        parent.context.resources.getDimensionPixelSize(R.dimen.list_header_spacing)
                    else
                        parent.context.resources.getDimensionPixelSize(R.dimen.list_header_top_padding)
                    val space = parent.context.resources.getDimensionPixelSize(R.dimen.list_header_spacing)
                    // start, top, end and bottom padding of the header row
                    ViewCompat.setPaddingRelative(
                            headerView,
                            horizontalMargin,
                            verticalMargin,
                            space,
                            0
                    )

                    val text = headerView.findViewById<TextView>(R.id.title)
                    text.setTypeface(Typeface.DEFAULT_BOLD)
                    text.setTextColor(headerView.resolveColor(R.color.list_header_text))
                    // Throws IllegalStateException if an item typed as a header is not a
                    // HeaderItem; the smart cast after it gives access to text, subtitle and
                    // expanded.
                    check(item is HeaderItem)
                    text.text = item.text

                    val button = headerView.findViewById<TextView>(R.id.button)
                    // The button is shown only when expanded; its listener reports the item from
                    // the latest bind, because the lambda is rebuilt on each bind.
                    button.setVisibleOrGone(item.expanded)
                    button.text = SpannableString(item.subtitle).also {
                        it.setSpan(UnderlineSpan(), 0, it.length, 0)
                    }

                    button.setOnClickListener {
                        onHeaderClick?.invoke(item)
                    }
                    // The arrow drawable and its tint are applied only when expanded, which is the
                    // only case in which the button is visible.
                    if (item.expanded) {
                        val arrowDrawable =
                                ResourceLoader.getDrawable(headerView.context, R.drawable.show_all_arrow)
                        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                                button,
                                arrowDrawable,
                                null,
                                null,
                                null
                        )
                        button.compoundDrawablePadding = headerView.context.resources.getDimensionPixelSize(R.dimen.list_header_spacing)
                        TextViewCompat.setCompoundDrawableTintList(button, ColorStateList.valueOf(
                                ResourceLoader.getColor(headerView.context, R.color.list_header_action)
                        ))
                    }
                }
            }
            ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION.ordinal -> {
                val headerView = parent.layoutInflater().inflate(R.layout.add_local_weather_station_item, parent,false)
                createAddStationHolder(headerView)
            }
            else -> throw Error("Not implemented")
        }
    }

    private fun createErrorHolder(itemView: View): BaseViewHolder {
        // require throws IllegalArgumentException for a non-error item; the retry listener passes
        // no position or item.
        val errorHolderStrategy = {
                _: Int, item: ListItem, _: View ->
            require(item is ErrorItem)

            val button = itemView.findViewById<Button>(R.id.button)
            button.setOnClickListener { onRetryButtonClick?.invoke() }
            button.text = item.buttonText
            itemView.findViewById<TextView>(R.id.error).text = item.text

            Unit
        }
        return BaseViewHolder.create(itemView, errorHolderStrategy)
    }

    private fun createAddStationHolder(itemView: View): BaseViewHolder {
        // The link text is underlined over its full length, and a click reports the position given
        // at bind time.
        val holderStrategy = {
                position: Int, item: ListItem, _: View ->
            val linkView = itemView.findViewById<TextView>(R.id.addLocationButton)
            linkView.text = SpannableString(item.text).also {
                it.setSpan(UnderlineSpan(), 0, it.length, 0)
            }
            linkView.setOnClickListener { onLinkClick?.invoke(position) }


            Unit
        }
        return BaseViewHolder.create(itemView, holderStrategy)
    }

    /**
     * Binding does nothing, because the loading layout's content does not depend on the item.
     */
    class LoadingViewHolder(itemView: View) : BaseViewHolder(itemView) {
        override fun bind(position: Int, item: ListItem) { }
    }

    /**
     * Keeps at most one item checked. If the clicked row is already checked, it returns. Otherwise
     * it unchecks and rebinds the first checked item, then checks and rebinds the clicked one.
     * Example: with item 1 checked, a click on 3 notifies 1, then 3, and then calls
     * onPositionSelected(3).
     */
    private fun selectItem(position: Int) {
        if (items[position].isChecked) {
            return
        }
        val selectedIndex = items.indexOfFirst { provider -> provider.isChecked }
        if (selectedIndex != -1) {
            items[selectedIndex].isChecked = false
            notifyItemChanged(selectedIndex)
        }
        items[position].isChecked = true
        notifyItemChanged(position)
        if (position >= 0) {
            onPositionSelected?.invoke(position)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // The ordinal is the same value that onCreateViewHolder matches.
        return items[position].type.ordinal
    }

    /**
     * Clearing first and then relying on addItems to notify means only one full refresh happens.
     */
    fun setItems(items: List<ListItem>) {
        this.items.clear()
        addItems(items)
    }

    fun addItems(items: List<ListItem>) {
        this.items.addAll(items)
        // notifyDataSetChanged rebinds every visible row and runs no item animations.
        notifyDataSetChanged()
    }

    fun indexOf(station: ListItem) : Int {
        // Compares by reference (===), so an equal but distinct object gives -1.
        return items.indexOfFirst { it === station }
    }

    fun refreshItem(item: ListItem) {
        val index = this.indexOf(item)
        // indexOfFirst returns -1 for a missing item, which is the same value as NO_POSITION;
        // nothing is notified in that case.
        if (index == RecyclerView.NO_POSITION) {
            return
        }

        notifyItemChanged(index)
    }
}
