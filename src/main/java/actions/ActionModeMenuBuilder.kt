/*
 * Builds action-mode menu items from an ActionModeState. Each item takes its title from the state
 * and an icon from the action id, and starts visible only if the state's actions contain that id.
 * Primary items get white icons and always show in the bar. Secondary items get a grey tint and
 * stay in the overflow, where showOptionalIcons lets their icons appear.
 */
package actions

import app.actionmode.ActionModeState
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.content.ContextCompat
import drawable.DrawableUtil
import yo.app.R

/**
 * A helper class for building menu items for action mode.
 */
object ActionModeMenuBuilder {
    fun createMenuItem(context: Context, menu: Menu, actionModeState: ActionModeState, actionId: Int): MenuItem {
        val title = actionModeState.nameForAction(actionId)
        val menuItem = menu.add(Menu.NONE, actionId, 1, title)
        val icon = actionId.mapToIconResId()
        val drawable = DrawableUtil.createTintedDrawable(context, icon, Color.WHITE)
        menuItem.icon = drawable
        // Visibility is set only once, when the item is built, from the actions present in the
        // state at that moment.
        menuItem.isVisible = actionModeState.actions.hasAction(actionId)
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return menuItem
    }

    fun createSecondaryMenuItem(context: Context, menu: Menu, actionModeState: ActionModeState, actionId: Int): MenuItem {
        val title = actionModeState.nameForAction(actionId)
        val menuItem = menu.add(Menu.NONE, actionId, 1, title)
        val icon = actionId.mapToIconResId()
        val color = ContextCompat.getColor(context, R.color.grey_icon_tint)
        val drawable = DrawableUtil.createTintedDrawable(context, icon, color)
        menuItem.icon = drawable
        menuItem.isVisible = actionModeState.actions.hasAction(actionId)
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return menuItem
    }

    @SuppressLint("RestrictedApi")
    fun showOptionalIcons(menu: Menu) {
        // Only a MenuBuilder has setOptionalIconsVisible, which is restricted API, hence the lint
        // suppression; other Menu types are left as they are.
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
    }
}
