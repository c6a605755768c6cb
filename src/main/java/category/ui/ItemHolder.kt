/*
 * Item holder whose bind step only passes the item to the ItemBinder's removeItem; position and
 * parent are not used.
 */
package category.ui

import android.view.View
import app.actionmode.CategoryViewItem
import app.actionmode.LandscapeViewItem
import ui.callbacks.ItemBinder

class ItemHolder(itemView: View, private val model: ItemBinder) : BaseItemHolder(itemView) {
    override fun bindItem(
        position: Int,
        parent: CategoryViewItem,
        item: LandscapeViewItem
    ) {
        model.removeItem(item)
    }
}
