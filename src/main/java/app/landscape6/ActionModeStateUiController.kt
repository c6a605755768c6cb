/*
 * Mirrors an ActionModeState onto the activity's support action mode. onActionModeStateChanged
 * finishes the mode when the state is not started, starts one when none exists, and otherwise
 * invalidates the existing mode so its menu is prepared again. The callback shows and labels menu
 * items from the flags of the state object passed at start. It sends item clicks and the mode's
 * destruction to the ProgressCallback held in uiListener.
 */
package app.landscape6

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import app.actionmode.ActionModeState
import app.config2.Log2
import app.landscape6.MenuAction.DELETE
import app.landscape6.MenuAction.PROPERTIES
import app.landscape6.MenuAction.SHARE
import app.landscape6.MenuAction.SKY_EDITOR
import app.res.MenuItemIds
import app.res.MiscResourceIds

internal class ActionModeStateUiController(private val activity: AppCompatActivity) {
    private var uiListener: ProgressCallback? = null
    /**
     * Assigned inside onCreateActionMode rather than from the return value of
     * startSupportActionMode, and set to null in finishActionMode.
     */
    private var actionMode: ActionMode? = null

    private fun finishActionMode() {
        actionMode?.finish()
        actionMode = null
    }

    fun clearListener() {
        uiListener = null
    }

    fun getListener(): ProgressCallback? = uiListener

    fun onActionModeStateChanged(actionModeState: ActionModeState) {
        val myActionMode = actionMode
        Log2.log(
            TAG,
            "onActionModeStateChanged: myActionMode=$myActionMode, state changed to $actionModeState",
        )
        val enabledActions = actionModeState.started
        if (!enabledActions) {
            finishActionMode()
            return
        }

        // enabledActions is always true by this point, so the choice depends only on whether a
        // mode already exists.
        if ((myActionMode == null) && enabledActions) {
            startActionMode(actionModeState)
            return
        }

        if ((myActionMode != null) && enabledActions) {
            // Invalidating makes the framework call onPrepareActionMode again, which reads the
            // state captured when the mode started, not the actionModeState passed here.
            myActionMode.invalidate()
        }
    }

    fun setListener(listener: ProgressCallback?) {
        uiListener = listener
    }

    /**
     * The callback keeps a reference to state, so later menu preparation sees whatever flags that
     * same object holds.
     */
    private fun startActionMode(state: ActionModeState) {
        Log2.log(TAG, "startActionMode")
        activity.startSupportActionMode(
            object : ActionMode.Callback {
                override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                    // Inflates the menu and records the mode; returning true lets the mode be
                    // created.
                    mode.menuInflater.inflate(MiscResourceIds.ACTION_MODE_MENU, menu)
                    actionMode = mode
                    return true
                }

                override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                    // All four items must exist in the inflated menu, because the findItem results
                    // are used without null checks.
                    val editorItem = menu.findItem(MenuItemIds.SKY_EDITOR)
                    val propertiesItem = menu.findItem(MenuItemIds.PROPERTIES)
                    val shareItem = menu.findItem(MenuItemIds.SHARE)
                    val deleteMenuItem = menu.findItem(MenuItemIds.DELETE)
                    deleteMenuItem.isVisible = state.menuFlags.contains(DELETE)
                    deleteMenuItem.title = ActionModeState.getActionLabel(DELETE)
                    editorItem.isVisible = state.menuFlags.contains(SKY_EDITOR)
                    editorItem.title = ActionModeState.getActionLabel(SKY_EDITOR)
                    propertiesItem.isVisible = state.menuFlags.contains(PROPERTIES)
                    propertiesItem.title = ActionModeState.getActionLabel(PROPERTIES)
                    shareItem.isVisible = state.menuFlags.contains(SHARE)
                    shareItem.title = ActionModeState.getActionLabel(SHARE)
                    // Returning false tells the framework the menu was not updated by this call.
                    return false
                }

                override fun onActionItemClicked(mode: ActionMode, menuItem: MenuItem): Boolean {
                    // The mapper throws for ids other than delete and share; the listener receives
                    // the MenuAction flag through onProgress, and returning true marks the click
                    // as handled.
                    val actionId = ActionMenuItemMapper.menuItemToFlag(menuItem)
                    Log2.log(TAG, "onActionItemClicked: $actionId")
                    val listener = getListener()
                    listener?.onProgress(actionId)
                    return true
                }

                // Notifies the listener whenever the mode closes, whether finished from code or
                // dismissed by the user; actionMode itself is not cleared here.
                override fun onDestroyActionMode(mode: ActionMode) {
                    Log2.log(TAG, "onDestroyActionMode")
                    val listener = getListener()
                    listener?.onFinished()
                }
            },
        )
    }

    companion object {
        private const val TAG = "ActionModeStateUiController"
    }
}
