/*
 * Base holder for one item row, where subclasses bind a LandscapeViewItem together with its parent
 * CategoryViewItem and position.
 */
package category.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.actionmode.CategoryViewItem
import app.actionmode.LandscapeViewItem

abstract class BaseItemHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bindItem(position: Int, parent: CategoryViewItem, item: LandscapeViewItem)
}
