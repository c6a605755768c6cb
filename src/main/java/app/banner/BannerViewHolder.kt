/*
 * Shows one banner ad in its row: binding passes the item's ad id and the row view to
 * BannerController2, and stopBanner unbinds that same id.
 */
package app.banner

import android.view.View
import app.config2.Log2

class BannerViewHolder(itemView: View, private val bannerViewController: BannerController2) :
    BaseViewHolder<ItemFlags>(itemView)  {

    private var swipeEnabled = false
    /**
     * Set only by bindBannerItem, so stopBanner must not run before the first bind.
     */
    private lateinit var bannerAdId : String

    private fun log(message: String) {
        if (loggingEnabled) Log2.debug("BannerItemViewHolder", "$this : $message")
    }

    override fun bindItem(position: Int, item: ItemFlags) {
        bindBannerItem(position, item as BannerItem)
    }

    override fun setSwipeEnabled(value: Boolean) {
        swipeEnabled = value
    }

    override fun canSwipe(): Boolean {
        return swipeEnabled
    }

    /**
     * The adapter never sets swipe or pinned on banner holders, so SwipeCallback gives them no
     * movement flags and does not call this.
     */
    override fun setActive(value: Boolean) {
        throw IllegalStateException("Not available")
    }

    fun bindBannerItem(position: Int, item: BannerItem) {
        bannerAdId = checkNotNull(item.bannerAdId)
        bannerViewController.showBanner(bannerAdId, itemView)
    }

    fun stopBanner() {
        log("stop")
        bannerViewController.unbind(bannerAdId)
    }

    companion object {
        /**
         * Shared by all instances.
         */
        private var loggingEnabled = true
    }
}
