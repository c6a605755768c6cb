/*
 * Keeps an in-memory list of "recent" landscapes drawn from a lazily created item source and
 * shares it with category lists and change listeners. loadLandscapes must run first to fill that
 * list. updateCategory, reloadLandscape and deleteLandscapeAsync then read or change the same
 * shared list. Reload and delete each change one entry and dispatch an updated or removed event
 * through onChange, carrying the entry's index. prepare marks each loaded item, flagging as
 * premium the one that matches the organizer's selected landscape id.
 */
package app.landscape.repository

import app.actionmode.ActionModeItem
import app.actionmode.CategoryViewItem
import app.actionmode.LandscapeViewItem
import app.config2.ErrorReporter
import app.config2.Log2
import app.coroutines2.ExceptionHandlers
import app.i18n.Localization
import app.landscape5.LandscapeOrganizerParams
import app.math.AppUtil
import app.model.ItemSource
import app.model.LandscapeRepositoryFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.event.EventDispatcher

object ImportedLandscapeRepository : ListProcessor {

    /**
     * The source is created only on first access through repository, so nothing is built until a
     * load, lookup, reload or delete happens.
     */
    private val recentRepository: ItemSource by lazy {
        LandscapeRepositoryFactory.createRepository("recent")
    }

    private val repository: ItemSource
        get() = recentRepository

    private val landscapes: MutableList<LandscapeViewItem> = ArrayList()

    val items: List<LandscapeViewItem>
        get() = landscapes

    val onChange = EventDispatcher<ActionModeItem>()

    /**
     * Appends an empty, checked "recent" category; updateCategory fills in its items later.
     */
    override fun process(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val category = CategoryViewItem("recent", Localization.translate("Recent"))
        category.items.clear()
        category.checked = true
        list.add(category)
        return list
    }

    // Fills the category with the currently loaded landscapes
    fun updateCategory(categoryViewItem: CategoryViewItem) {
        categoryViewItem.checked = false
        // The category receives the shared list itself rather than a copy, so later loads and
        // removals appear in it without calling this again.
        categoryViewItem.items = landscapes
    }

    fun setCategoryParams(params: LandscapeOrganizerParams) {
    }

    fun loadLandscapes(): List<LandscapeViewItem> {
        val start = System.currentTimeMillis()
        // Items are gathered and prepared in a separate list first, so the shared list is only
        // cleared and refilled after preparation is done.
        val list = ArrayList<LandscapeViewItem>()
        list.addAll(repository.items)
        for (landscapeItem in list) {
            prepare(landscapeItem)
        }
        landscapes.clear()
        landscapes.addAll(list)
        ErrorReporter.setCustomKey("recentLandscapesCount", list.size)
        val end = System.currentTimeMillis()
        Log2.info(
            "ImportedLandscapeRepository",
            "loadInfoAndViewItems: finished with ${list.size} items in ${end - start} ms"
        )
        return list
    }

    fun containsLandscape(landscapeId: String): Boolean =
        repository.hasName(landscapeId)

    fun reloadLandscape(item: LandscapeViewItem) {
        val index = landscapes.indexOfFirst { it.landscapeId == item.landscapeId }
        // An id that is not in the loaded list means there is nothing to replace, so no load is
        // started.
        if (index < 0) return
        // The loaded item replaces the entry found again by landscapeId once the call completes.
        repository.loadAsync(item) { landscapeItem ->
            val current = landscapes.indexOfFirst { it.landscapeId == item.landscapeId }
            if (current < 0) return@loadAsync
            landscapes[current] = landscapeItem
            prepare(landscapeItem)
            onChange.dispatch(ActionModeItem.factory.updated(current, landscapeItem))
        }
    }

    fun deleteLandscapeAsync(landscapeItem: LandscapeViewItem, callback: (Boolean) -> Unit) {
        AppUtil.flushQueue()
        val scope = CoroutineScope(ExceptionHandlers.exceptionHandler + Dispatchers.Main)
        scope.launch {
            // The index is taken before deletion so the removed event can report where the item
            // was; it is -1 when the item is not in the list.
            val i = landscapes.indexOf(landscapeItem)
            val result = withContext(Dispatchers.IO) {
                repository.deleteItem(landscapeItem)
            }
            Log2.info("ImportedLandscapeRepository", "deleteLandscape: $landscapeItem deleted $result")
            if (result) {
                landscapes.remove(landscapeItem)
                onChange.dispatch(ActionModeItem.factory.removed(i, landscapeItem))
            }
            // The callback runs on the main dispatcher whether or not the deletion succeeded.
            callback(result)
        }
    }

    private fun prepare(item: LandscapeViewItem) {
        item.updatable = true
        item.selectable = false
        val selectedId = AuthorLandscapeRepository.organizerParams.selectedLandscapeId
        item.premium = item.landscapeId == selectedId
    }
}
