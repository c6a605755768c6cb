/*
 * Feeds a RecyclerView from itemProvider's list. Each entry is either a LocationItem, drawn by an
 * ItemViewHolder, or a BannerItem, drawn by a BannerViewHolder that shows an ad through the shared
 * BannerController2. getItemViewType picks the type, and onCreateViewHolder inflates the matching
 * layout. onBindViewHolder sets swipe and pin state before binding, and it remembers bound banner
 * holders so clearHolders can stop their banners together.
 */
package app.banner

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.res.LayoutIds
import yo.location.ui.mp.search.view.LocationItem

/**
 * RecyclerView adapter for location items and banner items.
 */
class BannerAdapter(
    private val callback: ItemCallback,
    private val bannerViewController: BannerController2,
    private val itemProvider: HasItems
) : RecyclerView.Adapter<BaseViewHolder<in ItemFlags>>() {
    /**
     * Listener handed to item view holders
     */
    @JvmField
    var itemListener: Function1<BaseViewHolder<in ItemFlags>, Unit>? = null

    // banner view holders by adapter position
    private val viewHolders: SparseArray<BannerViewHolder?> = SparseArray<BannerViewHolder?>()

    /**
     * Walks the sparse array by index from 0 to size-1 and skips null slots; when nothing is
     * stored, blockFunc is never called.
     */
    private fun forEachHolder(blockFunc: (BannerViewHolder)->Unit) {
        val size = viewHolders.size()
        if (size <= 0) return
        var i = 0
        do {
            val key = viewHolders.keyAt(i)
            val holder = viewHolders.get(key)
            if (holder != null) blockFunc(holder)
            i++
        } while (i < size)
    }

    override fun getItemCount(): Int {
        return itemProvider.getItems().size
    }

    /**
     * A LocationItem gives one of three types from its enabled and special flags; for example,
     * enabled=false with special=true gives ITEM_TYPE_DISABLED_SEPARATE. Any item other than a
     * LocationItem or a BannerItem throws, so the provider's list must hold only these two.
     */
    override fun getItemViewType(position: Int): Int {
        val w: ItemFlags? = itemProvider.getItems().get(position)
        if (w is LocationItem) {
            val li = w
            if (li.enabled) {
                return ITEM_TYPE_ENABLED
            } else {
                return if (li.special) ITEM_TYPE_DISABLED_SEPARATE else ITEM_TYPE_DISABLED
            }
        }
        if (w is BannerItem) {
            return ITEM_TYPE_BANNER
        }
        throw IllegalArgumentException("Unknown item type " + w)
    }

    /**
     * Stops each remembered banner, then forgets all holders; binding adds them back.
     */
    fun clearHolders() {
        forEachHolder { holder: BannerViewHolder -> holder.stopBanner() }
        viewHolders.clear()
    }

    override fun onBindViewHolder(holder: BaseViewHolder<in ItemFlags>, position: Int) {
        // The item's selected flag becomes the holder's canSwipe and its visible flag becomes
        // pinned, which SwipeCallback reads to allow drag and swipe.
        if (holder is ItemViewHolder) {
            (holder as ItemViewHolder).longClickListener = itemListener
            val ii = itemProvider.getItems().get(position)
            (holder as ItemViewHolder).setSwipeEnabled(ii.selected)
            (holder as ItemViewHolder).pinned = ii.visible
        }
        holder.bindItem(position, itemProvider.getItems().get(position) as ItemFlags)
        // Keyed by position, so a banner bound later at the same position replaces the earlier
        // entry.
        if (holder is BannerViewHolder) {
            viewHolders.put(position, holder)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): BaseViewHolder<in ItemFlags> {
        val isBanner = type == ITEM_TYPE_BANNER
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var layoutId: Int
        // Banner holders use one layout and get the controller instead of the callback.
        if (isBanner) {
            val customView =
                inflater.inflate(LayoutIds.BANNER, parent, false)
            return BannerViewHolder(customView, bannerViewController)
        }
        val enabled = type == ITEM_TYPE_DISABLED
        val pinned = type == ITEM_TYPE_DISABLED

        // Only ITEM_TYPE_ENABLED uses ITEM_FIRST; both disabled types share ITEM_OTHER.
        layoutId = if (type == ITEM_TYPE_ENABLED) LayoutIds.ITEM_FIRST else LayoutIds.ITEM_OTHER
        val customView = inflater.inflate(layoutId, parent, false)
        return ItemViewHolder(customView, callback, enabled, pinned)
    }

    /**
     * Values returned by getItemViewType and matched in onCreateViewHolder.
     */
    companion object {
        private const val ITEM_TYPE_ENABLED: Int = 0

        private const val ITEM_TYPE_DISABLED: Int = 1

        private const val ITEM_TYPE_DISABLED_SEPARATE: Int = 2

        private const val ITEM_TYPE_BANNER: Int = 3
    }
}
