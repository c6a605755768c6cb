/*
 * Base holder for a category row: subclasses bind a CategoryViewItem at a position and report
 * their thumbnail count.
 */
package category.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.actionmode.CategoryViewItem

abstract class BaseCategoryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bindItem(position: Int, item: CategoryViewItem)
    abstract fun getThumbnailCount(): Int
}
