/*
 * Supplies the "author" category for the landscape organizer list. It also keeps an ordered list
 * and an id map of the user's landscape view items, taken from an ItemSource. process chooses
 * which category to build from the source's state and the selected landscape. loadLandscapes fills
 * the list and map, and deleteLandscapeAsync and reloadLandscape change them and fire changeEvent
 * with the affected index. organizerParams must be assigned before process, loadLandscapes or
 * updateCategoryItem is called.
 */
package app.landscape.repository

import app.actionmode.ActionModeItem
import app.actionmode.CategoryViewItem
import app.actionmode.LandscapeViewItem
import app.actionmode.LandscapeViewItemFactory
import app.config2.DebugFlags
import app.config2.ErrorReporter
import app.config2.Log2
import app.coroutines2.ExceptionHandlers
import app.i18n.Localization
import app.landscape5.LandscapeOrganizerParams
import app.math.AppUtil
import app.model.ItemSource
import app.model.LandscapeRepositoryFactory
import app.model.FileLandscapeRepository.LocalCollectionInfoSaver
import app.storage.AppGlobals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.event.EventDispatcher
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

object AuthorLandscapeRepository : ListProcessor {

    private const val TAG = "AuthorLandscapeRepository"

    private val landscapeChanged = EventDispatcher<ActionModeItem>()
    val changeEvent: EventDispatcher<ActionModeItem>
        get() = landscapeChanged
    private val viewModel: ItemSource by lazy { LandscapeRepositoryFactory.createRepository("author") }
    private val landscapesById = HashMap<String, LandscapeViewItem>()

    private val landscapes = ArrayList<LandscapeViewItem>()

    /**
     * An inactive source gives the no-landscapes category. An active source gives the author
     * category when the selected landscape is the user's own and has a manifest, and the create
     * category otherwise. The result is appended to the caller's list, and that same list is
     * returned.
     */
    override fun process (list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val category = if (viewModel.isActive) {
            // check for landscape manifest
            val selectedLandscapeId = organizerParams.selectedLandscapeId
            val isManifestAvailable = isManifestAvailable(selectedLandscapeId)

            if (isManifestAvailable) {
                buildAuthorCategory()
            } else {
                buildCreateCategory()
            }
        } else{
            buildNoLandscapesCategory()
        }
        list.add(category)
        return list
    }

    private fun buildCreateCategory(): CategoryViewItem {
        // Only checked is set here; the other flags keep CategoryViewItem's defaults.
        val category = CategoryViewItem("author", Localization.translate("My landscapes"))
        category.checked = true
        return category
    }


    /**
     * Deletes landscape on background thread, but returns boolean to callback function on UI thread
     */
    fun deleteLandscapeAsync(item: LandscapeViewItem, callback: (Boolean)->Unit) {
        AppUtil.flushQueue()
        val exceptionHandler = ExceptionHandlers.exceptionHandler
        CoroutineScope(exceptionHandler + Dispatchers.Main).launch {
            // The index is taken before the delete, so the removed event reports where the item
            // was; it is -1 if the item is not in the list.
            val i = landscapes.indexOf(item)
            // Only deleteItem runs on IO. Control then resumes on Main, so the list and map
            // updates, the event and the callback all happen on the main thread.
            val deleted = withContext(Dispatchers.IO) {
                viewModel.deleteItem(item)
            }
            Log2.log(TAG, "deleteLandscape: ${item.toString()} deleted $deleted")
            if (deleted) {
                landscapesById.remove(item.landscapeId)
                landscapes.remove(item)
                changeEvent.dispatch(ActionModeItem.factory.removed(i, item))
            }
            callback(deleted)
        }
    }

    private fun buildNoLandscapesCategory(): CategoryViewItem {
        val category = CategoryViewItem("author", Localization.translate("My landscapes"))
        category.selected = true
        category.selectable = true
        category.enabled = true
        category.expanded = false
        category.pinned = false
        return category
    }

    /**
     * Returns false for a null id, for an id that is not the user's own, or for an id missing from
     * the collection; otherwise it returns the info's hasManifest.
     */
    private fun isManifestAvailable(landscapeId: String?): Boolean {
        if (landscapeId == null) return false
        if (!isOwnLandscape(landscapeId)) return false
        val info = LandscapeInfoCollection.get(landscapeId)
        return info?.hasManifest ?: false
    }

    fun isOwnLandscape(landscapeId: String): Boolean {
        return viewModel.hasName(landscapeId)
    }

    private fun buildAuthorCategory(): CategoryViewItem {
        val category = CategoryViewItem("author", Localization.translate("My landscapes"))
        category.selected = true
        category.selectable = false
        category.enabled = false
        category.pinned = false
        category.items = ArrayList()
        // These checks hold because this method is reached only after isManifestAvailable found a
        // non-null id and info.
        val selectedLandscapeId = checkNotNull(organizerParams.selectedLandscapeId)
        val info = checkNotNull(LandscapeInfoCollection.get(selectedLandscapeId))
        category.items.add(
            LocalCollectionInfoSaver.buildItemForCategory(
                "author",
                info
            )
        )
        // two more items with the ids "0" and "1"
        var i = 0
        // Trace: add "0", i becomes 1 and the loop continues; add "1", i becomes 2 and the loop
        // breaks. The category ends with three items.
        do {
            val item = LandscapeViewItemFactory.create("author", i.toString())
            category.items.add(item)
            i++
            if (i > 1) {
                break
            }
        } while (true);

        return category
    }

    public fun loadLandscapes(): List<LandscapeViewItem> {
        // Must not be called on a worker thread.
        AppUtil.assertNotWorkerThread()
        val t = System.currentTimeMillis()
        val viewItems = ArrayList<LandscapeViewItem>()
        viewItems.addAll(viewModel.items)
        // configureItem also fills landscapesById, which is not cleared here, so entries from
        // earlier loads remain.
        doLoadInfoAndViewItems(viewItems)
        ErrorReporter.setCustomKey("authorLandscapesCount", viewItems.size)
        // The shared list is replaced only after every item has been configured.
        landscapes.clear()
        landscapes.addAll(viewItems)
        Log2.log(
            TAG,
            "loadInfoAndViewItems: finished with ${viewItems.size} items in ${System.currentTimeMillis() - t} ms"
        )
        return viewItems
    }

    private fun doLoadInfoAndViewItems (
        items: List<LandscapeViewItem>
    ) {
        for (item in items) {
            configureItem(item)
        }
    }

    private fun configureItem(item: LandscapeViewItem) {
        item.selectable = false
        // Items flagged as nearby are treated as not downloaded and not updatable.
        item.downloaded = !item.nearby
        item.updatable = !item.nearby
        // An item is enabled only when DebugFlags.showTitles is on and its title is non-empty;
        // otherwise it is false.
        item.enabled = if (DebugFlags.showTitles) !item.title.isNullOrEmpty() else
        false
        // premium marks the item whose id equals the selected landscape id.
        item.premium = item.landscapeId == organizerParams.selectedLandscapeId
        landscapesById.put(item.landscapeId, item)
    }

    lateinit var organizerParams : LandscapeOrganizerParams

    public fun getLandscape(landscapeId: String): LandscapeViewItem? {
        AppUtil.flushQueue()
        return landscapesById.get(landscapeId)
    }

    public fun updateCategoryItem(categoryViewItem: CategoryViewItem) {
        categoryViewItem.selected = true
        categoryViewItem.checked = false
        categoryViewItem.items = landscapes
        // The category is expanded only when it has at least one landscape.
        categoryViewItem.expanded = !categoryViewItem.items.isNullOrEmpty()
        categoryViewItem.enabled = true
        categoryViewItem.selectable = true
        if (organizerParams!!.isLandscapeSelectionMode) {
            categoryViewItem.selectable = false
            categoryViewItem.expanded = false
            categoryViewItem.enabled = false
        }

        // While AppGlobals is not initialized and the source is active, the category stays
        // disabled.
        if (!AppGlobals.initialized && viewModel.isActive) {
            categoryViewItem.enabled = false
        }

        // select current landscape
        if (organizerParams!!.selectedLandscapeId != null) {
            // Only the first item with a matching id is flagged; if none matches, nothing changes.
            categoryViewItem.items.firstOrNull {
                it.landscapeId == organizerParams!!.selectedLandscapeId
            }?.premium = true
        }

        // This resets selectable to true after the earlier steps; the selection-mode check below
        // sets it back to false in that mode.
        categoryViewItem.selectable = true

        if (organizerParams!!.isLandscapeSelectionMode) {
            categoryViewItem.selectable = false
            categoryViewItem.expanded = false
            categoryViewItem.enabled = false
        }

    }

    fun reloadLandscape(item: LandscapeViewItem) {
        AppUtil.flushQueue()
        // The item is matched by landscapeId, not by identity; an unknown id returns without
        // loading.
        val index = landscapes.indexOfFirst {it.landscapeId == item.landscapeId}
        if (index < 0) return
        // The loaded item replaces the entry at the index found before loading, is configured
        // again, and is reported with that same index.
        viewModel.loadAsync(item) {
            landscapes.set(index, it)
            configureItem(it)
            changeEvent.dispatch(ActionModeItem.factory.updated(index, it))
        }

    }
}
