/*
 * Category holder that, when built, fills its thumbnails container with four views from the
 * companion factory. Each view holds an image sized to the given square size.
 */
package category.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.actionmode.CategoryViewItem
import app.res.LayoutIds
import app.res.MenuItemIds
import kotlin.math.roundToInt

class ThumbnailsHolder(itemView: View, size: Int) : BaseCategoryHolder(itemView) {
    private val thumbnails: ViewGroup

    init {
        // itemView must contain this container, because a missing id makes the assignment to the
        // non-null property throw.
        thumbnails = itemView.findViewById(MenuItemIds.thumbnails)
        // The loop body runs for i = 1 through 4, so four thumbnails are added, matching
        // getThumbnailCount.
        var i = 0
        do {
            i++
            thumbnails.addView(ThumbnailFactory.createThumbnail(size, itemView as ViewGroup))
        } while (i < 4)
    }

    override fun bindItem(position: Int, item: CategoryViewItem) {
    }

    override fun getThumbnailCount() = 4

    companion object ThumbnailFactory {

        /**
         * Inflates thumbnailItem against categoryView for layout params without attaching it, then
         * sets the thumbnail image's width and height to size, so 48 gives a 48 by 48 image.
         */
        fun createThumbnail(size: Int, categoryView: ViewGroup): View {
            val layoutInflater =
                categoryView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val result = layoutInflater.inflate(
                LayoutIds.thumbnailItem,
                categoryView,
                false
            )
            val lp = result.findViewById<View>(MenuItemIds.thumbnailImage).layoutParams
            lp.width = size.toFloat().roundToInt()
            lp.height = size.toFloat().roundToInt()
            result.layoutParams = lp
            return result
        }
    }
}
