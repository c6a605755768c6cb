/*
 * Tracks which landscape rows are selected during action mode and publishes every change through
 * observable values and event dispatchers that the UI subscribes to. startActionMode begins a
 * selection with one row and onSelectItem toggles further rows; each change recomputes the menu
 * flags in applyMenuState and dispatches an ActionModeItem for the affected row. Menu clicks reach
 * onActionItemClicked, which either posts a delete confirmation dialog or dispatches a share
 * request. confirmDelete then deletes the files in a ThreadTask, and its doFinish updates the
 * category lists, dispatches row removals and exits action mode. setCategoryMap must be called
 * before clearing or deleting, because those steps find each row's index through its category.
 */
package app.landscape6

import android.content.Context
import androidx.lifecycle.LiveData
import app.actionmode.ActionModeItem
import app.actionmode.ActionModeState
import app.actionmode.CategoryFilter
import app.actionmode.CategoryViewItem
import app.actionmode.LandscapeViewItem
import app.config2.AppContextHolder
import app.config2.Log2
import media.cache.LandscapeFiles
import media.cache.LiveQueue
import app.i18n.Localization
import app.landscape6.MenuAction.DELETE
import app.landscape6.MenuAction.PROPERTIES
import app.landscape6.MenuAction.SHARE
import app.landscape6.MenuAction.SKY_EDITOR
import app.request.DialogModel
import app.request.IntentParams
import app.share.ShareHelper
import app.storage.AppGlobals
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObservableValue
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import rs.lib.task2.ThreadTask

class ActionModeController {
    /**
     * Dispatched once per delete batch with the items whose files were removed, and only when
     * there is at least one.
     */
    val itemsDeletedEvent = EventDispatcher<List<LandscapeViewItem>>()

    /**
     * Carries per-row updates, either changed or removed, each with the row's index (a view
     * position or its index in its category list).
     */
    var itemChangeEvent = EventDispatcher<ActionModeItem>()

    /**
     * Holds the picked items in the order they were picked. This class sets hidden to true on an
     * item when it is added and to false when it is unselected, cleared or processed after a
     * delete. Index 0 decides the share target, the dialog title and whether the selection counts
     * as user owned.
     */
    private val selectedItems = ArrayList<LandscapeViewItem>()
    /**
     * Category name to view item, replaced as a whole by setCategoryMap; lookups wrap the result
     * in checkNotNull, so every selected item's category must be present.
     */
    private var categoryMap = mapOf<String, CategoryViewItem>()
    /**
     * Starts as not started; started is set to true only in startActionMode.
     */
    private val actionModeStateEvent = ObservableValue(ActionModeState(false))
    /**
     * Receives a CategoryFilter with isExpanded set when the deleted items include the current
     * landscape.
     */
    private val highlightQueue = LiveQueue<CategoryFilter>()
    private val dialogEvent = ObservableValue<DialogModel?>(null)

    /**
     * Set to true when sharing or deleting begins; reset by updateItemsAfterDelete or
     * onActionModeEnded.
     */
    val busyEvent = ObservableValue(false)
    val activityRequestEvent: EventDispatcher<IntentParams> = EventDispatcher()

    private var actionModeListener: ((ActionModeState) -> Unit)? = null
    /**
     * Non-null while a delete is running; confirmDelete checks that it is null, so a second delete
     * cannot start before doFinish clears it.
     */
    private var deleteTask: Task2? = null
    /**
     * Compared with each deleted item's id to decide whether to post a highlight.
     */
    private var currentLandscapeId: String? = null

    fun getUiStateLiveData(): LiveData<CategoryFilter> = highlightQueue

    fun getActionModeStateEvent(): ObservableValue<ActionModeState> = actionModeStateEvent

    fun getDialogEvent(): ObservableValue<DialogModel?> = dialogEvent

    /**
     * Detaches listeners from a pending delete task's finish signal and forgets the task, then
     * clears every dispatcher and observable so subscribers receive nothing further.
     */
    fun dispose() {
        deleteTask?.onFinishSignal?.clear2()
        deleteTask = null
        itemChangeEvent.clear2()
        busyEvent.clear()
        actionModeStateEvent.clear()
        activityRequestEvent.clear2()
        dialogEvent.clear()
        itemsDeletedEvent.clear2()
    }

    /**
     * Publishes a fresh, not-started state; selectedItems and the items' hidden flags are left as
     * they are.
     */
    fun exitActionMode() {
        Log2.log(TAG, "exitActionMode")
        actionModeStateEvent.value = ActionModeState(false)
    }

    /**
     * itemId is a MenuAction flag as produced by ActionMenuItemMapper; only DELETE and SHARE are
     * handled, and anything else throws.
     */
    fun onActionItemClicked(itemId: Int) {
        when (itemId) {
            DELETE -> showDeleteDialog()
            SHARE -> shareSelectedLandscape()
            else -> throw Error("Unexpected action")
        }
    }

    fun onSelectItem(viewPosition: Int, item: LandscapeViewItem) {
        // Rows that are not updatable cannot be picked, so they never enter selectedItems.
        if (!item.updatable) return
        item.hidden = !item.hidden
        if (item.hidden) {
            selectedItems.add(item)
        } else {
            selectedItems.remove(item)
        }
        Log2.log(TAG, "onActionModeSelectItem: picked ${selectedItems.size}")
        // Recomputes the flags on the current state object in place and assigns it back. Because
        // flags are only added or removed, SHARE disappears when the count goes from 1 to 2 and
        // returns when it drops back to 1.
        if (selectedItems.isNotEmpty()) {
            val state = checkNotNull(actionModeStateEvent.value)
            applyMenuState(state)
            actionModeStateEvent.value = state
        }
        // The row change is dispatched before the mode is closed, so the row is redrawn even when
        // this toggle empties the selection.
        val actionModeItem = ActionModeItem.factory.changed(viewPosition, item)
        this.itemChangeEvent.dispatch(actionModeItem)
        // An empty selection closes the mode. A non-empty selection whose state has no flags left
        // also exits.
        if (selectedItems.isEmpty()) {
            actionModeStateEvent.value = ActionModeState(false)
        } else if (!this.actionModeStateEvent.value.menuFlags.hasFlags()) {
            exitActionMode()
        }
    }

    /**
     * Runs after the user accepts the delete dialog. busyEvent turns on before the check, and the
     * check throws if a delete is already running.
     */
    fun confirmDelete() {
        Log2.log(TAG, "onDeleteConfirmed")
        this.busyEvent.value = true
        check(deleteTask == null)
        // doRun fills only local lists and reads selectedItems, so that list must not change while
        // the task runs; doFinish applies the results afterwards.
        val task = object : ThreadTask() {
            private var deleted: List<LandscapeViewItem>? = null
            private var remaining: List<LandscapeViewItem>? = null

            override fun doFinish(e: TaskEvent) {
                // Both lists are set at the end of doRun, so checkNotNull fails if doFinish runs
                // without doRun having completed. deleteTask is cleared afterwards so a later
                // confirmDelete passes its check.
                updateItemsAfterDelete(checkNotNull(remaining), checkNotNull(deleted))
                deleteTask = null
            }

            override fun doRun() {
                Log2.log(TAG, "doRun: delete ${selectedItems.size} items")
                val deleted = ArrayList<LandscapeViewItem>(selectedItems.size)
                val remaining = ArrayList<LandscapeViewItem>()
                deletePickedItems(deleted, remaining)
                this.deleted = deleted
                this.remaining = remaining
            }
        }
        task.start()
        deleteTask = task
    }

    /**
     * Unmarks every picked row. A change event is dispatched only when the item is still in its
     * category's list, found by indexOf; the list is then emptied and the mode closed.
     */
    fun clearSelection() {
        for (item in selectedItems) {
            item.hidden = false
            val category = checkNotNull(categoryMap[item.category])
            val index = category.items.indexOf(item)
            if (index > -1) {
                val actionModeItem = ActionModeItem.factory.changed(index, item)
                itemChangeEvent.dispatch(actionModeItem)
            }
        }
        selectedItems.clear()
        actionModeStateEvent.value = ActionModeState(false)
    }

    /**
     * Like finishActionMode, this goes through exitActionModeForAction and so does nothing unless
     * the mode has started.
     */
    fun cancelActionMode() {
        exitActionModeForAction(MenuAction.CANCEL)
    }

    /**
     * Resets busy and the state but keeps the current selection and hidden flags.
     */
    fun onActionModeEnded() {
        busyEvent.value = false
        actionModeStateEvent.value = ActionModeState(false)
    }

    fun finishActionMode() {
        exitActionModeForAction(MenuAction.FINISH)
    }

    /**
     * Replaces the selection with this single row. For one item applyMenuState adds DELETE and
     * SHARE; SKY_EDITOR and PROPERTIES are only ever removed there, never added.
     */
    fun startActionMode(viewPosition: Int, viewItem: LandscapeViewItem) {
        selectedItems.clear()
        viewItem.hidden = true
        selectedItems.add(viewItem)
        Log2.log(TAG, "onStartActionMode: picked ${viewItem.landscapeId}")
        val state = ActionModeState(true)
        applyMenuState(state)
        actionModeStateEvent.value = state
        val actionModeItem = ActionModeItem.factory.changed(viewPosition, viewItem)
        itemChangeEvent.dispatch(actionModeItem)
    }

    fun setCategoryMap(landscapeCategoryViewItemMap: Map<String, CategoryViewItem>) {
        categoryMap = landscapeCategoryViewItemMap
    }

    fun setCurrentLandscapeId(landscapeId: String?) {
        currentLandscapeId = landscapeId
    }

    /**
     * Adds or removes flags on the given state without resetting it. Example: one "author" item
     * adds DELETE and SHARE; two items keep DELETE and remove SHARE, SKY_EDITOR and PROPERTIES;
     * any selection whose first item is not "author" also drops SKY_EDITOR and PROPERTIES.
     */
    private fun applyMenuState(state: ActionModeState) {
        var isUserOwned = false
        if (selectedItems.isNotEmpty() && "author" == selectedItems[0].category) {
            isUserOwned = true
        }
        if (selectedItems.isNotEmpty()) {
            state.menuFlags.add(DELETE)
        }
        if (selectedItems.size == 1) {
            state.menuFlags.add(SHARE)
        } else {
            state.menuFlags.remove(SKY_EDITOR)
            state.menuFlags.remove(PROPERTIES)
            state.menuFlags.remove(SHARE)
        }
        if (!isUserOwned) {
            state.menuFlags.remove(SKY_EDITOR)
            state.menuFlags.remove(PROPERTIES)
        }
        actionModeListener?.invoke(state)
    }

    /**
     * Only FINISH and CANCEL call exitActionMode; other values return without exiting. Nothing
     * exits unless the mode has started.
     */
    private fun exitActionModeForAction(action: Int) {
        if (!actionModeStateEvent.value.started) return
        if (action == MenuAction.FINISH || action == MenuAction.CANCEL) {
            exitActionMode()
        }
    }

    /**
     * Only posts the dialog model; nothing is deleted until confirmDelete. Reading
     * selectedItems[0] needs a non-empty selection, and more than one item switches to the plural
     * caption.
     */
    private fun showDeleteDialog() {
        Log2.log(TAG, "onDeleteItemClick")
        val caption =
            if (selectedItems.size > 1) {
                Localization.translate("Delete landscapes?")
            } else {
                Localization.format("Delete landscape \"{0}\"?", selectedItems[0].title)
            }
        val requestModel = DialogModel(true)
        requestModel.message = caption
        dialogEvent.value = requestModel
    }

    /**
     * Shares only the first selected item, which matches SHARE being offered only for a single
     * selection. busyEvent is not reset here.
     */
    private fun shareSelectedLandscape() {
        Log2.log(TAG, "onShareItemClick")
        this.busyEvent.value = true
        val params = IntentParams()
        params.flags = 1
        val selectedItem = selectedItems[0]
        // The item must carry landscapeInfo, otherwise checkNotNull throws before anything is
        // dispatched.
        val landscapeInfo = checkNotNull(selectedItem.landscapeInfo)
        params.extras =
            ShareHelper.createStreamBundle(appContext, landscapeInfo, AppGlobals.fileProviderAuthority)
        this.activityRequestEvent.dispatch(params)
    }

    /**
     * Read again on every access instead of being cached.
     */
    private val appContext: Context
        get() = AppContextHolder.getContext()

    /**
     * Puts each selected item into exactly one list, chosen by whether LandscapeFiles.delete
     * reported success.
     */
    private fun deletePickedItems(deleted: MutableList<LandscapeViewItem>, remaining: MutableList<LandscapeViewItem>) {
        for (item in selectedItems) {
            val ok = LandscapeFiles.delete(item)
            Log2.log(TAG, "deletePickedItems " + item.landscapeId + " deleted " + ok)
            if (ok) {
                deleted.add(item)
            } else {
                remaining.add(item)
            }
        }
    }

    /**
     * Items whose delete failed are unmarked and reported as changed at their category index.
     * Deleted items get their index before they are removed, so the removal event carries the
     * row's old position: an item at index 3 is reported as removed(3) and then taken out of the
     * list.
     */
    private fun updateItemsAfterDelete(remaining: List<LandscapeViewItem>, deleted: List<LandscapeViewItem>) {
        this.busyEvent.value = false
        for (item in remaining) {
            item.hidden = false
            val category = item.category
            val categoryViewItem = categoryMap[category]
            checkNotNull(categoryViewItem)
            val index = categoryViewItem.items.indexOf(item)
            val actionModeItemChanged = ActionModeItem.factory.changed(index, item)
            itemChangeEvent.dispatch(actionModeItemChanged)
        }
        for (item in deleted) {
            val category = categoryMap[item.category]
            checkNotNull(category)
            item.hidden = false
            val index = category.items.indexOf(item)
            val actionModeItemDeleted = ActionModeItem.factory.removed(index, item)
            category.items.remove(item)
            itemChangeEvent.dispatch(actionModeItemDeleted)
            // The matching available entry in the "native" category, found by id, is reported as
            // removed at its own index but is not taken out of the native list here.
            val nativeCategory = categoryMap["native"]
            if (nativeCategory != null) {
                val nativeIndex = nativeCategory.items.indexOfFirst { it.available && it.landscapeId == item.landscapeId }
                if (nativeIndex != -1) {
                    val nativeItem = nativeCategory.items[nativeIndex]
                    val nativeModeItemDeleted = ActionModeItem.factory.removed(nativeIndex, nativeItem)
                    itemChangeEvent.dispatch(nativeModeItemDeleted)
                }
            }
            if (item.landscapeId == currentLandscapeId) {
                val uiModel = CategoryFilter(category.id)
                uiModel.isExpanded = true
                highlightQueue.setValue(uiModel)
            }
        }
        // Exits only after all row events have gone out; itemsDeletedEvent follows only when at
        // least one file was removed.
        exitActionMode()
        if (deleted.isNotEmpty()) {
            itemsDeletedEvent.dispatch(deleted)
        }
    }

    companion object {
        private const val TAG = "ActionModeController"
    }
}
