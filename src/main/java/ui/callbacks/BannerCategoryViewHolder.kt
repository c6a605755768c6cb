/*
 * A category holder whose binding and refresh do nothing; apart from reporting a thumbnail count
 * of 6, it leaves the item view as inflated.
 */
package ui.callbacks

import android.view.View
import app.actionmode.CategoryViewItem
import category.ui.BaseCategoryHolder
import app.banner.BannerController2

class BannerCategoryViewHolder(itemView: View, bannerController: BannerController2) :
    BaseCategoryHolder(itemView) {

    override fun bindItem(position: Int, categoryViewItem: CategoryViewItem) {
        // does nothing
    }

    override fun getThumbnailCount(): Int = 6

    fun refresh() {
        // does nothing
    }
}
