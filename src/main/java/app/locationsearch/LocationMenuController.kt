/*
 * Shows a popup menu of up to four location actions anchored to a view and reports the chosen
 * action as an index through selectedOption. The show method inflates the menu, keeps visible only
 * the items whose index appears in itemIds, and wraps the menu in a MenuPopupHelper so icons are
 * drawn. A click maps the menu item id to an index from 0 to 3. Dismissal clears the selection,
 * resets the shown state and dispatches dismissEvent, and only after that can show display the
 * menu again.
 */
package app.locationsearch

import android.annotation.SuppressLint
import android.app.Activity
import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import app.log.Log
import rs.lib.mp.event.ObservableValue
import app.config2.Drawables
import i18n.Localizer
import yo.app.R
import rs.lib.mp.event.Signal

class LocationMenuController {
    private var popup: MenuPopupHelper? = null
    private var isShown = false
    val dismissEvent = Signal<Any>()
    @JvmField
    val selectedOption = ObservableValue<Int>()

    /**
     * Indexes match the order of items in the location_menu resource and the indexes passed to
     * show in itemIds; any other id throws.
     */
    private fun indexForItemId(id: Int): Int = when (id) {
        R.id.change -> 0
        R.id.delete -> 1
        R.id.properties -> 2
        R.id.set_as_home -> 3
        else -> throw IllegalArgumentException("Invalid arg $id")
    }

    private fun onMenuItemClick(item: MenuItem): Boolean {
        val index = indexForItemId(item.itemId)
        selectedOption.value = index
        // Returning true marks the click as handled.
        return true
    }

    @SuppressLint("RestrictedApi")
    fun dismiss() {
        popup?.dismiss()
    }

    fun clearSelection() {
        selectedOption.clear()
    }

    @SuppressLint("RestrictedApi")
    fun show(activity:Activity, anchor: View, itemIds: List<Int>) {
        // A second call while the popup is open returns silently, so only one popup can exist at a
        // time.
        if (popup != null) {
            return
        }
        check(!isShown) { "Already shown" }
        val actualPopupMnu = PopupMenu(activity, anchor)
        actualPopupMnu.inflate(R.menu.location_menu)
        val moreMenu = actualPopupMnu.menu
        moreMenu.getItem(0).apply {
            setTitle(Localizer.translate("Change"))
            // The itemIds list holds indexes, not resource ids. For example, itemIds = [0, 3]
            // shows only Change and Set as Home.
            setVisible(0 in itemIds)
            setIcon(Drawables.get(activity, R.drawable.ic_change))
        }

        moreMenu.getItem(1).apply {
            setTitle(Localizer.translate("Delete"))
            setVisible(1 in itemIds)
            setIcon(Drawables.get(activity, R.drawable.ic_delete));
        }
        moreMenu.getItem(2).apply {
            setTitle(Localizer.translate("Properties"))
            setVisible(2 in itemIds)
            setIcon(Drawables.get(activity, R.drawable.ic_properties))
        }
        moreMenu.getItem(3).apply {
            setTitle(Localizer.translate("Set as Home"))
            setVisible(3 in itemIds)
            setIcon(Drawables.get(activity, R.drawable.ic_set_as_home))
        }
        actualPopupMnu.setOnMenuItemClickListener(::onMenuItemClick)
        // MenuPopupHelper takes a MenuBuilder, so the menu from PopupMenu is cast to one to allow
        // forcing icons.
        val p = MenuPopupHelper(activity, moreMenu as MenuBuilder, anchor)
        p.setForceShowIcon(true)
        p.setOnDismissListener(::onDismiss)
        p.show()
        popup = p
        isShown = true
    }


    /**
     * Runs on every dismissal, including the one after a click, so selectedOption is cleared each
     * time the popup closes.
     */
    private fun onDismiss() {
        Log.info("LocationMenuController", "onDismiss")
        selectedOption.clear()
        isShown = false
        popup = null
        dismissEvent.dispatch()
    }
}
