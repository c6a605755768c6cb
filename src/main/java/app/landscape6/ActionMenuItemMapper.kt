/*
 * Turns a tapped action-mode menu item into its MenuAction flag; only the delete and share ids
 * map, and any other id throws an Error.
 */
package app.landscape6

import android.view.MenuItem
import app.res.MenuItemIds

internal object ActionMenuItemMapper {
    fun menuItemToFlag(item: MenuItem): Int = resolveMenuItemFlag(item)

    private fun resolveMenuItemFlag(item: MenuItem): Int =
        when (item.itemId) {
            MenuItemIds.DELETE -> MenuAction.DELETE
            MenuItemIds.SHARE -> MenuAction.SHARE
            else -> throw Error("Unknown item id ${item.itemId}")
        }
}
