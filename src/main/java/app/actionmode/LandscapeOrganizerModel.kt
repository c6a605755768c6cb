package app.actionmode

import androidx.lifecycle.LiveData
import app.config2.Log2
import app.landscape.repository.ShowcaseViewItemRepository
import app.landscape5.LandscapeOrganizerParams
import app.request.AsyncResult
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventValue

/**
 * The organizer's catalog of landscape categories, as its view model sees it: the category list
 * and map, per-category reload states, the server showcase and item lookups. The categories come
 * from a [ViewItemRepository] (native, showcase, author, imported, random ... repositories).
 */
class LandscapeOrganizerModel(clientTag: String) {
    private val repository = ViewItemRepository(clientTag)

    /** Category list, replaced on every (re)load. */
    val categories: EventValue<List<CategoryViewItem>> = EventValue()

    /** Item changes (added, updated, removed) inside categories. */
    val onItemChange: EventDispatcher<ActionModeItem>
        get() = repository.landscapeChangedEvent

    val categoryState: LiveData<CategoryReloadState>
        get() = repository.reloadStates

    val categoryMap: MutableMap<String, CategoryViewItem>
        get() = repository.categories

    val randomItem: LandscapeViewItem?
        get() = repository.randomItem

    val showcase = Showcase()

    private val categoriesListener = EventListener<MutableList<CategoryViewItem>?> { list ->
        categories.value = list?.let { ArrayList(it) } ?: emptyList()
    }

    init {
        repository.getCategoriesEvent().add(categoriesListener)
    }

    fun setParams(params: LandscapeOrganizerParams) {
        repository.setOrganizerParams(params)
    }

    fun loadCategories() {
        Log2.log("LandscapeOrganizerModel", "loadCategories")
        repository.loadItems()
    }

    fun reloadCategory(categoryId: String) {
        repository.reloadCategoryItems(categoryId)
    }

    fun findCategory(categoryId: String): CategoryViewItem? = repository.findCategory(categoryId)

    fun findCategoryId(landscapeId: String): String? = repository.findCategoryForLandscape(landscapeId)

    fun findItem(categoryId: String, landscapeId: String): LandscapeViewItem? = repository.findItem(categoryId, landscapeId)

    fun findItemById(landscapeId: String, condition: (LandscapeViewItem) -> Boolean): LandscapeViewItem? {
        if (categories.value == null) return null
        return repository.findItemInAnyCategory(landscapeId, condition)
    }

    /**
     * A user landscape shown before its file was read (info pending): its info is loaded and
     * the listeners hear the updated item.
     */
    fun loadPendingItem(item: LandscapeViewItem) {
        if (item.infoPending) repository.reloadItem(item)
    }

    /** The items were deleted from storage: the category is reloaded. */
    fun removeItems(categoryId: String, items: List<LandscapeViewItem>) {
        repository.onLandscapesDeletedFromCategory(categoryId, items)
    }

    /** Marks the item unlocked (after a reward or purchase) and tells the listeners. */
    fun unlockItem(categoryId: String, landscapeId: String) {
        val category = findCategory(categoryId) ?: return
        val index = category.items.indexOfFirst { it.landscapeId == landscapeId }
        if (index < 0) return
        val item = category.items[index]
        item.unlocked = true
        onItemChange.dispatch(ActionModeItem.create(index, item))
    }

    fun dispose() {
        repository.getCategoriesEvent().remove(categoriesListener)
        repository.dispose()
    }

    /** State of the server showcase categories. */
    inner class Showcase {
        val state = ShowcaseState()

        init {
            repository.showcaseRepository.resultEvent.addListener { result: AsyncResult<List<CategoryViewItem>>? ->
                if (result != null) state.value = result
            }
        }

        fun retry() {
            repository.showcaseRepository.loadMore()
        }

        fun updateCategory(category: CategoryViewItem) {
            repository.showcaseRepository.saveGroupItem(category)
        }

        val repositoryInstance: ShowcaseViewItemRepository
            get() = repository.showcaseRepository
    }

    /** Last showcase load result; listeners hear every new one. */
    class ShowcaseState {
        private val listeners = ArrayList<(AsyncResult<List<CategoryViewItem>>?) -> Unit>()

        var value: AsyncResult<List<CategoryViewItem>> = AsyncResult.empty()
            set(v) {
                field = v
                for (l in ArrayList(listeners)) l(v)
            }

        fun addListener(listener: (AsyncResult<List<CategoryViewItem>>?) -> Unit) {
            listeners.add(listener)
        }

        fun removeListener(listener: (AsyncResult<List<CategoryViewItem>>?) -> Unit) {
            listeners.remove(listener)
        }
    }
}
