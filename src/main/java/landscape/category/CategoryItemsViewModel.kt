/*
 * Backs a screen that lists the landscapes of one category, and startWithArgs must run before
 * anything else that reads args or categoryViewItem. startWithArgs forwards events from the
 * ViewItemRepository, the ActionModeController and the EditLandscapeController into this class's
 * own dispatchers. Loaded categories reach onItemsUpdated, which copies the matching category's
 * items into the private items list and publishes that list through itemsState. Per-item edits go
 * through applyItemUpdate to onListChanged. An item's premium flag marks the selected landscape,
 * and it is kept in step with the location manager's home id and with activity results;
 * unsubscribeAll undoes the wiring.
 */
package landscape.category

import android.app.Application
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Observer
import app.bundle.BundleFactory
import app.config.AppRegistry
import app.landscape6.ActionModeController
import app.landscape6.EditLandscapeController
import app.core.HostController
import app.device2.Assertions
import app.location.LocationManager2
import app.config2.Log2
import app.actionmode.ActionModeItem
import app.actionmode.ActionModeState
import app.actionmode.CategoryReloadState
import app.actionmode.CategoryViewItem
import app.actionmode.LandscapeViewItem
import app.actionmode.ViewItemRepository
import app.landscape5.LandscapeOrganizerParams
import app.request.DialogModel
import app.request.IntentParams
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventValue
import rs.lib.mp.event.fromLambda

class CategoryItemsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Snapshot of trial availability, which updateLandscapeFlag compares against the live value to
     * detect a change.
     */
    private var isLandscapeAvailable = AppRegistry.trialState.isAvailable()

    val isGeoLocation: Boolean
        get() = args.getBoolean("isGeoLocation")

    val onUpdateEvent = EventDispatcher<DialogModel>()
    val onRequestEvent = EventDispatcher<IntentParams>()

    /**
     * Assigned only in startWithArgs, so isGeoLocation, locationId and locationName throw if read
     * before it runs.
     */
    private lateinit var args: Bundle

    val onItemSelected = EventDispatcher<LandscapeViewItem>()
    val onItemsChanged = EventDispatcher<List<LandscapeViewItem>>()
    val onItemFound = EventDispatcher<LandscapeViewItem>()
    val onSurpriseState = EventDispatcher<ActionModeState>()
    val onListChanged = EventDispatcher<ActionModeItem>()
    val onGenericEvent = EventDispatcher<Any>()
    val onSurpriseIdChange = EventDispatcher<String>()
    val onItemUnlock = EventDispatcher<LandscapeViewItem>()
    val loading = EventValue<Boolean>(false)
    val itemsState = EventValue<List<LandscapeViewItem>?>(null)

    lateinit var categoryViewItem: CategoryViewItem

    private val categoryController = ViewItemRepository("LandscapeCategory")
    val categoryRepository: ViewItemRepository
        get() = categoryController

    private val items = mutableListOf<LandscapeViewItem>()

    val locationId: String
        get() = checkNotNull(args.getString("locationId"))

    val locationName: String
        get() = checkNotNull(args.getString("locationName"))

    private val stateListener = Observer<CategoryReloadState> {
        onCategoryStateChanged(it)
    }

    /**
     * Lazy, so it keeps the title of the first categoryViewItem even after onItemsUpdated replaces
     * that item.
     */
    val categoryTitle by lazy {
        checkNotNull(categoryViewItem.title)
    }

    val itemsManager = ActionModeController()
    private val editManager = EditLandscapeController()

    /**
     * An empty list only stops the spinner. If the category is missing once the showcase is
     * loaded, it returns and leaves loading as it is. If it is missing before then, checkNotNull
     * throws. Checked categories and categories whose items equal the published list are skipped,
     * since List equality compares content.
     */
    private fun onItemsUpdated(items: List<CategoryViewItem>) {
        Log2.log(TAG, "onItemsUpdated: count=${items.size}")
        if (items.isEmpty()) {
            loading.value = false
            return
        }
        var category = items.firstOrNull { it.id == categoryViewItem.id }
        if (category == null && categoryController.isShowcaseLoaded) {
            return
        }
        category = checkNotNull(category)
        if (category.checked) return
        if (itemsState.value == category.items) return
        category.items = category.items

        loading.value = false
        categoryViewItem = category
        // Clears and refills the same list instance rather than replacing it, because itemsState
        // and categoryViewItem hold references to it.
        this.items.clear()
        this.items.addAll(category.items)
        itemsState.value = this.items
    }

    /**
     * Translates the action-mode controller's request flags for onRequestEvent: for example, 1
     * becomes 2 and 2 becomes 7. Any other code throws an Error rather than an Exception.
     */
    private fun mapCategoryMode(mode: Int): Int {
        return when (mode) {
            1 -> 2
            2 -> 7
            else -> throw Error("Unexpected code $mode")
        }
    }

    /**
     * Ignores changes aimed at other categories by comparing itemTitle with the category id. Only
     * checked changes replace the entry at change.index, which must lie inside items, but every
     * matching change is dispatched.
     */
    private fun applyItemUpdate(change: ActionModeItem) {
        if (change.itemTitle != categoryViewItem.id) {
            return
        }
        if (change.checked) {
            items[change.index] = change.item
        }
        categoryViewItem.items = items
        onListChanged.dispatch(change)
    }

    private fun onCategoryStateChanged(e: CategoryReloadState) {
        Log2.log(TAG, "onCategoryUpdated:")
        // Skips intermediate loading states and reads the categories only when a reload settles,
        // so a null categories value at that point throws.
        if (e.isLoading) return
        val categories = checkNotNull(categoryController.getCategoriesEvent().value)
        onItemsUpdated(categories)
    }

    private fun loadItems() {
        Log2.log(TAG, "loadItems")
        loading.value = true
        categoryController.loadItems()
    }

    /**
     * Remembers the renamed landscape id and subscribes to itemsState once. The subscriber waits
     * for a list that contains that id, dispatches onItemFound and then clears the pending id, so
     * later lists do not dispatch it again.
     */
    private fun onLandscapeEditResult(id: String?) {
        Log2.log(TAG, "onLandscapeEditResult $id")
        if (id == null) return
        loading.value = true
        pendingEditId = id
        if (!isEditSubscribed) {
            isEditSubscribed = true
            itemsState.subscribe {
                val editId = pendingEditId
                if (it != null && editId != null) {
                    val item = it.firstOrNull { item -> item.landscapeId == editId } ?: return@subscribe
                    pendingEditId = null
                    onItemFound.dispatch(item)
                }
            }
        }
        loadItems()
    }

    private var pendingEditId: String? = null
    private var isEditSubscribed = false

    fun onActionItemClick(itemId: Int) {
        itemsManager.onActionItemClicked(itemId)
    }

    /**
     * Request 1 handles a landscape screen result and 2 ends action mode. Other codes are
     * reported, not thrown.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1 -> {
                onLandscapeResult(resultCode, data)
            }
            2 -> {
                cancelSelection()
            }
            else -> {
                Assertions.report(Exception("Unknown request code $requestCode"))
            }
        }
    }

    val isEditing: Boolean
        get() = false

    /**
     * Publishes an empty list first so observers drop stale items before the reload finishes.
     */
    private fun resetItems() {
        itemsState.value = emptyList()
        loadItems()
    }

    /**
     * Stopping the screen commits any pending delete.
     */
    fun onStop() {
        itemsManager.confirmDelete()
    }

    fun onStart() {
        itemsManager.clearSelection()
    }

    /**
     * The reload-state listener was added with observeForever, so it must be removed here or it
     * outlives the ViewModel. The stored stateObserver reference is what lets -= detach it from
     * the location manager. isEditSubscribed is reset because itemsState.clear drops the
     * subscriber added in onLandscapeEditResult.
     */
    fun unsubscribeAll() {
        editManager.disposeEvents()
        categoryController.reloadStates.removeObserver(stateListener)
        categoryController.dispose()
        itemsManager.dispose()
        onItemSelected.clear()
        onSurpriseState.clear()
        onListChanged.clear()
        loading.clear()
        itemsState.clear()
        isEditSubscribed = false
        onGenericEvent.clear()
        onSurpriseIdChange.clear()
        onItemUnlock.clear()
        onRequestEvent.clear()
        onUpdateEvent.clear()
        onItemFound.clear()
        getLandscapeData().onChange -= stateObserver
    }

    override fun onCleared() {
        unsubscribeAll()
    }

    /**
     * A long press on an item whose info is still pending asks the repository to reload that item.
     */
    fun onItemLongClick(item: LandscapeViewItem) {
        if (item.infoPending) {
            categoryController.reloadItem(item)
        }
    }

    /**
     * Taps on items whose info is still pending are ignored. While action mode runs, a tap toggles
     * selection instead of opening the landscape.
     */
    fun onItemClick(index: Int, viewItem: LandscapeViewItem) {
        Log2.log(TAG, "onItemClick: $viewItem")
        if (viewItem.infoPending) {
            return
        }
        if (itemsManager.getActionModeStateEvent().value.started) {
            itemsManager.onSelectItem(index, viewItem)
        } else {
            val intentParams = IntentParams()
            intentParams.target = BundleFactory.createLandscapeBundle(locationId, locationName, isGeoLocation, viewItem)
            intentParams.flags = 1
            onRequestEvent.dispatch(intentParams)
        }
    }

    fun cancelSelection() {
        itemsManager.onActionModeEnded()
    }

    /**
     * Starts only for updatable items when action mode is not already running, and gives the
     * controller a map holding just this category.
     */
    fun tryStartActionMode(itemId: Int, viewItem: LandscapeViewItem): Boolean {
        val state = itemsManager.getActionModeStateEvent().value
        if (viewItem.updatable && !state.started) {
            itemsManager.setCategoryMap(mapOf(categoryViewItem.id to categoryViewItem))
            itemsManager.startActionMode(itemId, viewItem)
            return true
        }
        return false
    }

    /**
     * First reloads everything if trial availability changed while away. Result 11 then does
     * nothing more. Every other code requires data with an "item" extra: 12 stops there, 14
     * forwards the surprise id, an unlocked flag dispatches onItemUnlock, and any other result
     * marks the item selected.
     */
    fun onLandscapeResult(resultCode: Int, data: Intent?) {
        if (updateLandscapeFlag()) {
            resetItems()
        }
        if (resultCode != 11) {
            val item = checkNotNull(data).getParcelableExtra<LandscapeViewItem>("item")
            checkNotNull(item)
            if (resultCode == 12) {
                return
            } else if (resultCode == 14) {
                onSurpriseIdChange.dispatch(data.getStringExtra("extra_surprise_id"))
                return
            } else if (data.getBooleanExtra("extra_landscape_unlocked", false)) {
                onItemUnlock.dispatch(item)
            } else {
                selectItem(item)
                onItemSelected.dispatch(item)
            }
        }
    }

    /**
     * Clears the premium flag only on the first flagged item. With no flagged item it returns
     * without dispatching.
     */
    private fun clearSelection() {
        val index = items.indexOfFirst { it.premium }
        if (index == -1) return
        val item = items[index]
        item.premium = false
        onListChanged.dispatch(ActionModeItem.create(index, item))
    }

    /**
     * The item's landscape id must be in items, otherwise indexFirst gives -1 and the assignment
     * throws. The dispatched change carries the passed item, not the list element.
     */
    private fun selectItem(item: LandscapeViewItem) {
        clearSelection()
        val index = items.indexOfFirst { it.landscapeId == item.landscapeId }
        items[index].premium = true
        onListChanged.dispatch(ActionModeItem.create(index, item))
    }

    /**
     * Kept in a field so the same function reference can be removed in unsubscribeAll.
     */
    private val stateObserver: (Event) -> Unit = { onLocationManagerChange() }

    private fun getLandscapeData(): LocationManager2 {
        return HostController.get().model.locationManager
    }

    /**
     * Resolves the home location's landscape id and moves the selection to it. If that landscape
     * is not in this category, it clears the selection; if it is already selected, it does
     * nothing.
     */
    private fun onLocationManagerChange() {
        val landscapeId = HostController.get().getResourceHolder().resolveId(getLandscapeData().getHomeId())
        val selected = items.firstOrNull { it.premium }
        if (selected?.landscapeId == landscapeId) {
            return
        }
        val item = items.firstOrNull { it.landscapeId == landscapeId }
        if (item != null) {
            Log2.log(TAG, "onLocationManagerChange: item=${item}")
            selectItem(item)
        }
        if (item == null) {
            clearSelection()
        }
    }

    /**
     * Returns true once per availability flip and updates the snapshot, so the next call returns
     * false until the availability changes again.
     */
    private fun updateLandscapeFlag(): Boolean {
        val flag = this.isLandscapeAvailable != AppRegistry.trialState.isAvailable()
        if (flag) {
            this.isLandscapeAvailable = AppRegistry.trialState.isAvailable()
        }
        return flag
    }

    fun startWithArgs(args: Bundle) {
        this.args = args
        // categoryViewItem must be set before the log line, which evaluates the lazy
        // categoryTitle.
        categoryViewItem = checkNotNull(args.getParcelable("categoryItem"))
        Log2.log(TAG, "startWithArgs: $categoryTitle")
        // One listener instance serves both action-mode changes and repository landscape changes.
        val itemChange = fromLambda<ActionModeItem> {
            applyItemUpdate(checkNotNull(it))
        }
        itemsManager.itemChangeEvent.add2(itemChange)
        categoryController.landscapeChangedEvent.add2(itemChange)
        val params = LandscapeOrganizerParams.create(Bundle())
        categoryController.setOrganizerParams(params)
        categoryController.getCategoriesEvent().addFunction { items ->
            onItemsUpdated(checkNotNull(items))
        }
        categoryController.reloadStates.observeForever(stateListener)
        itemsManager.getActionModeStateEvent().add2(fromLambda {
            onSurpriseState.dispatch(it)
        })
        itemsManager.busyEvent.addFunction {
            loading.value = checkNotNull(it)
        }
        itemsManager.activityRequestEvent.addFunction {
            val request = checkNotNull(it).copy()
            // For example, a request carrying flags 2 is dispatched with flags 7.
            request.flags = mapCategoryMode(request.flags)
            onRequestEvent.dispatch(request)
        }
        itemsManager.getDialogEvent().addFunction { dialog ->
            onUpdateEvent.dispatch(dialog)
        }
        itemsManager.itemsDeletedEvent.addFunction { items ->
            onItemsChanged.dispatch(items)
        }
        editManager.activityRequestEvent.addFunction { request ->
            onRequestEvent.dispatch(request)
        }
        editManager.renamedLandscapeEvent.addFunction { id ->
            onLandscapeEditResult(id)
        }
        // A category passed in with items is shown immediately without a load. An empty one
        // triggers the repository load, and its result arrives through the category and
        // reload-state listeners.
        if (categoryViewItem.items.isEmpty()) {
            loadItems()
        } else {
            Log2.log(TAG, "onItemsUpdated: count=${categoryViewItem.items.size}")
            loading.value = false
            this.items.addAll(categoryViewItem.items)
            itemsState.value = this.items
        }
        getLandscapeData().onChange += stateObserver
    }

    companion object {
        private const val TAG = "LandscapeOrganizer::CategoryItemsViewModel"
    }
}
