/*
 * Builds the ordered list of landscape categories by passing one list through each registered
 * ListProcessor in repositoryOrder, then indexes the result by id in categoriesMap and publishes
 * it through categoriesEvent. Reloads of the "author" and "recent" categories run in a ThreadTask;
 * doRun loads items and doFinish updates, pins or removes the category, then posts a
 * CategoryReloadState to reloadState. Listeners on the author, imported, native and showcase
 * repositories forward item changes to landscapeChangedEvent or merge showcase categories into the
 * published list. setOrganizerParams has to run before loadItems or any "recent" reload, since
 * landscapeOrganizerParams is lateinit and read there; dispose detaches the listeners.
 */
package app.actionmode

import androidx.lifecycle.LiveData
import app.config2.DebugFlags
import app.config2.ErrorReporter
import app.config2.Log2
import app.device.DeviceInfo
import app.i18n.Localization
import landscape.url.LandscapeUrls
import media.cache.LiveQueue
import app.landscape5.LandscapeOrganizerParams
import app.landscape.repository.AuthorLandscapeRepository
import app.landscape.repository.ImportedLandscapeRepository
import app.landscape.repository.ListProcessor
import app.landscape.repository.NativeLandscapeRepository
import app.landscape.repository.RandomLandscapeRepository
import app.landscape.repository.ShowcaseViewItemRepository
import app.request.AsyncResult
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObservableValue
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import rs.lib.task2.ThreadTask
import thread.flushQueue
import yo.lib.gl.stage.landscape.photo.PhotoLandscape

class ViewItemRepository(clientTag: String) {
    private lateinit var landscapeOrganizerParams: LandscapeOrganizerParams
    /**
     * The published category list; it stays null until loadItems or a showcase merge first assigns
     * it, and several methods assert it non-null with !!.
     */
    private val categoriesEvent = ObservableValue<MutableList<CategoryViewItem>?>(null)
    /**
     * Loading results are ignored. An empty finished result is merged only while nothing has been
     * published yet, so a later empty showcase result cannot wipe out categories that are already
     * shown.
     */
    private val showcaseListener: (AsyncResult<List<CategoryViewItem>>) -> Unit = { r ->
        if (!(r.isLoading())) {
            val list = r.data?.toMutableList() ?: mutableListOf()
            if (!(list.isEmpty() && categoriesEvent.value != null)) {
                mergeCategories(list = list)
            }
        }
    }
    /**
     * Changes first go through updateNativeCategoryItem, which may dispatch a re-indexed copy from
     * the "native" category, and are then dispatched as-is, so one change can produce two events.
     */
    private val authorListener: (ActionModeItem) -> Unit = { item ->
        updateNativeCategoryItem(item = item)
        landscapeChangedEvent.dispatch(item)
    }
    private val importedListener: (ActionModeItem) -> Unit = { item ->
        updateNativeCategoryItem(item = item)
        landscapeChangedEvent.dispatch(item)
    }
    /**
     * Native changes already carry native indices, so they are forwarded without remapping.
     */
    private val nativeListener: (ActionModeItem) -> Unit = { item ->
        landscapeChangedEvent.dispatch(item)
    }
    /**
     * Category id to category, filled by loadItems (banner excluded) and mergeCategories; lookups
     * through findCategory and findItem read this map rather than the published list.
     */
    private val categoriesMap = HashMap<String, CategoryViewItem>()
    private val reloadState = LiveQueue<CategoryReloadState>()
    /**
     * Processors by registration key; a key in repositoryOrder with no entry here, such as
     * "create_landscape", acts as a placeholder that loadItems handles itself.
     */
    private val repositories = HashMap<String, ListProcessor>()
    private val repositoryOrder = mutableListOf<String>()
    val landscapeChangedEvent = EventDispatcher<ActionModeItem>()

    /**
     * clientTag is used only to prefix log messages.
     */
    private val logTag = clientTag + "::ViewItemRepository"

    /**
     * Registration order fixes category order in loadItems: native, create_landscape, location,
     * random, author, imported, showcase. On limited devices random, author and imported are still
     * registered, so getRepository finds them, but they are kept out of repositoryOrder.
     */
    init {
        flushQueue()

        val nativeRepo = NativeLandscapeRepository()
        registerRepository("NativeLandscapeRepository", nativeRepo, true)
        nativeRepo.changeEvent.add(nativeListener)

        if (!DeviceInfo.isLimited) {
            repositoryOrder.add("create_landscape")
        }

        registerRepository("LocationLandscapeRepository", LocationLandscapeRepository(), true)
        registerRepository(
            "RandomLandscapeViewItemProvider",
            RandomLandscapeRepository(),
            !DeviceInfo.isLimited
        )

        val authorRepo = AuthorLandscapeRepository
        registerRepository("AuthorLandscapeRepository", authorRepo, !DeviceInfo.isLimited)
        authorRepo.changeEvent.add(authorListener)

        val importedLandscapeRepository = ImportedLandscapeRepository
        registerRepository(
            "ImportedLandscapeRepository",
            importedLandscapeRepository,
            !DeviceInfo.isLimited
        )
        importedLandscapeRepository.onChange.add(importedListener)

        val showcaseProvider = ShowcaseViewItemRepository()
        registerRepository("showcaseRepo", showcaseProvider, true)
        showcaseProvider.resultEvent.add(showcaseListener)
    }

    /**
     * Expects a "random" category with at least one item. The first thumbnail path is captured
     * before updateFirstItem, and a changed state is posted only when the path afterwards differs.
     */
    private fun reloadRandomCategory() {
        val category = categoriesMap["random"]!!
        val url = category.items[0].thumbnailPath
        val provider = getRepository<RandomLandscapeRepository>("RandomLandscapeViewItemProvider")
        provider!!.updateFirstItem(category)
        val item = category.items[0]
        if (item.thumbnailPath != url) {
            val state = CategoryReloadState("random")
            state.isChanged = true
            reloadState.setValue(state)
        }

    }

    /**
     * Does nothing if "recent" exists. On limited devices the new category is built but never
     * stored or published, so a following findCategory("recent") still returns null.
     */
    private fun addRecentCategory() {
        if (findCategory("recent") != null) return

        val category = CategoryViewItem("recent", Localization.translate("Recent"))
        category.items.clear()
        if (!DeviceInfo.isLimited) {
            category.checked = true
            categoriesMap[category.id] = category
            val list = categoriesEvent.value!!
            list.add(category)
            // Keeps categories ordered by categoryType after appending, so "recent" lands among
            // its peers rather than at the end.
            list.sortWith { cat1, cat2 -> compareByOrder(cat1, cat2) }
            categoriesEvent.value = list
        }
    }

    /**
     * Returns null, after reporting, when the category is not in categoriesMap; strict debug
     * builds throw instead. The task is started before being returned.
     */
    private fun startReloadTask(category: String): Task2? {
        val categoryItem = findCategory(category)
        if (DebugFlags.isStrict && categoryItem == null) {
            throw IllegalStateException("Category item missing")
        } else if (categoryItem == null) {
            ErrorReporter.report(IllegalStateException("Category item missing"))
            return null
        }
        val task: Task2 = object : ThreadTask() {
            private var result: CategoryReloadState? = null

            override fun doRun() {
                Log2.log(logTag, "startReloadTask: doRun")
                // A null list means loadCategoryItems does not support this category, leaving
                // result null so doFinish posts nothing.
                val items = loadCategoryItems(category) ?: return
                Log2.log(logTag, "startReloadTask: " + items.size + " items loaded in category " + category)
                val state = CategoryReloadState(category)
                // The author category is never flagged empty, so it is kept even when it has zero
                // items, and its state is always marked changed.
                if ("author" != categoryItem.id) {
                    state.isEmpty = items.isEmpty()
                }
                if (!state.isEmpty) {
                    state.isChanged = true
                }
                result = state
            }

            // Runs after doRun. The category is unchecked, refreshed from its repository, and
            // pinned when it holds more than two items, e.g. 3 items pin it and 2 do not. An empty
            // category is removed from both the map and the published list before the state is
            // posted.
            override fun doFinish(event: TaskEvent) {
                val state = result ?: return
                val categoryItem = categoryItem
                categoryItem.checked = false
                updateCategoryViewItem(categoryItem)
                categoryItem.pinned = categoryItem.items.size > 2
                if (state.isEmpty) {
                    val removed = categoriesMap.remove(category)
                    if (removed != null) {
                        val list = categoriesEvent.value
                        if (list != null) {
                            list.remove(removed)
                        }
                    }
                }
                reloadState.setValue(state)
            }
        }
        task.start()
        return task
    }

    /**
     * Only "author" and "recent" are handled; other ids are reported. For "recent" the imported
     * repository fills the category, and then the item whose landscapeId equals the selected
     * landscape id, if any, gets premium set.
     */
    private fun updateCategoryViewItem(categoryItem: CategoryViewItem) {
        flushQueue()
        Log2.log(logTag, "updateCategoryViewItem: " + categoryItem.id)
        val id = categoryItem.id
        if ("author" == id) {
            val repo = getRepository<AuthorLandscapeRepository>("AuthorLandscapeRepository")
            if (repo != null) {
                repo.updateCategoryItem(categoryItem)
            }

        } else if ("recent" == id){
            val repository = getRepository<ImportedLandscapeRepository>("ImportedLandscapeRepository")
            // An empty imported repository leaves the category untouched.
            if (repository!!.items.isEmpty()) return
            repository.updateCategory(categoryItem)
            if (landscapeOrganizerParams.selectedLandscapeId == null) return
            var item: LandscapeViewItem? = null
            for (aViewItem in categoryItem.items) {
                if (aViewItem.landscapeId == landscapeOrganizerParams.selectedLandscapeId) {
                    item = aViewItem
                    break
                }
            }
            if (item == null) return
            item.premium = true
        } else {
            val error = "reloadCategoryItems NOT implemented for " + categoryItem.id
            ErrorReporter.report(Exception(error))
        }
    }

    /**
     * Maps a change from another repository onto the "native" category: the first available native
     * item with the same landscapeId is found and dispatched with its native index, keeping the
     * incoming checked and enabled flags. Example: native items [A unavailable, A available] give
     * index 1; no match dispatches nothing.
     */
    private fun updateNativeCategoryItem(item: ActionModeItem) {
        val viewItem = item.item
        val category = categories["native"] ?: return

        var index = -1
        val size = category.items.size
        for (i in 0 ..<size) {
            val categoryItem = category.items[i]
            if (!categoryItem.available) continue
            if (categoryItem.landscapeId == viewItem.landscapeId) {
                index = i
                break
            }
        }
        if (index == -1) return
        val categoryItem = category.items[index]
        val updatedItem = ActionModeItem(index, categoryItem, item.checked, item.enabled)
        landscapeChangedEvent.dispatch(updatedItem)

    }

    /**
     * Registering an existing key replaces its processor; addToOrder false keeps it reachable
     * through getRepository but out of loadItems.
     */
    private fun registerRepository(key: String, v: ListProcessor, addToOrder: Boolean) {
        repositories[key] = v
        if (addToOrder) {
            repositoryOrder.add(key)
        }
    }

    /**
     * Builds a disabled placeholder item in the "random" category whose name is the parsed short
     * id and whose thumbnail URL is built from that short id.
     */
    private fun createRandomLandscapeItem(landscapeId: String): LandscapeViewItem {
        val item = LandscapeViewItem("random", landscapeId)
        val shortId = PhotoLandscape.parseShortId(landscapeId)
        val thumbUrl = LandscapeUrls.buildThumbUrl(shortId)
        item.thumbnailPath = thumbUrl
        item.enabled = false
        item.landscapeName = shortId
        return item
    }

    private fun findItemIn(
        items: List<LandscapeViewItem>,
        landscapeId: String,
        condition: (LandscapeViewItem) -> Boolean
    ): LandscapeViewItem? {
        return items.find {
            it.landscapeId == landscapeId && condition(it)
        }
    }

    /**
     * The cast to T is unchecked, so asking for the wrong type surfaces as a ClassCastException
     * where the caller uses the result, not here.
     */
    private fun <T : Any> getRepository(key: String): T? {
        val r = repositories[key] ?: return null
        return r as T
    }

    /**
     * Keeps the old categories except favorite and banner ones, then appends the incoming ones and
     * maps them by id. Example: old [native, banner, author] plus new [s1, s2] gives [native,
     * author, s1, s2].
     */
    private fun mergeCategories(list: MutableList<CategoryViewItem>) {
        val oldList = categoriesEvent.value ?: listOf()
        val newList = mutableListOf<CategoryViewItem>()
        for (item in oldList) {
            // Favorite and banner categories are not carried over
            if (item.favorite || "banner" == item.id) {
                continue
            }
            newList.add(item)
        }
        for (item in list) {
            categoriesMap[item.id] = item
            newList.add(item)
        }
        categoriesEvent.value = newList
    }

    /**
     * Runs on the reload task's thread; only "author" and "recent" are supported, other ids are
     * reported and yield null.
     */
    private fun loadCategoryItems(category: String): MutableList<LandscapeViewItem>? {
        Log2.log(logTag, "loadCategoryItems: $category")
        return if ("author" == category) {
            getRepository<AuthorLandscapeRepository>("AuthorLandscapeRepository")!!.loadLandscapes().toMutableList()
        } else if ("recent" == category) {
            getRepository<ImportedLandscapeRepository>("ImportedLandscapeRepository")!!.loadLandscapes().toMutableList()
        } else {
            val error = "loadCategoryItems NOT implemented for $category"
            ErrorReporter.report(Exception(error))
            null
        }
    }

    /**
     * Each processor receives the list built so far and returns the next one, copied into a fresh
     * ArrayList. The create_landscape entry is appended at its position unless selection mode is
     * on, which reads landscapeOrganizerParams and so needs setOrganizerParams first.
     */
    fun loadItems() {
        flushQueue()
        val startTime = System.currentTimeMillis()

        var categories = mutableListOf<CategoryViewItem>()

        for (categoryId in repositoryOrder) {
            val processor = repositories[categoryId]
            if (processor != null) {
                categories = ArrayList(processor.process(categories))
            }
            if (processor == null && categoryId == "create_landscape") {
                if (!landscapeOrganizerParams.landscapeSelectionMode) {
                    categories.add(CategoryViewItem(categoryId, "Create landscape from your photo"))
                }
            }
        }

        // Visits every category once and is skipped for an empty list. Each id is mapped before
        // its reload is started, so startReloadTask's findCategory can find it.
        val categoriesLastIndex = categories.size - 1
        if (categoriesLastIndex >= 0) {
            var index = 0
            while (true) {
                val categoryItem = categories[index++]
                if ("banner" != categoryItem.id) {
                    categoriesMap[categoryItem.id] = categoryItem
                }
                // Reload checked categories and the author category when it has nearby items
                var reloadItems = false
                if (categoryItem.checked) {
                    reloadItems = true
                } else {
                    if ("author" == categoryItem.id) {
                        for (item in categoryItem.items) {
                            if (item.nearby) {
                                reloadItems = true
                                break
                            }
                        }
                    }
                }
                if (reloadItems) {
                    reloadCategoryItems(categoryItem.id)
                }
                if (index > categoriesLastIndex) {
                    break
                }
            }
        }
        val time = System.currentTimeMillis() - startTime
        Log2.log(logTag, "loadItems: finished in $time ms")
        categoriesEvent.value = categories
    }

    /**
     * The deleted items are used only for logging; the whole category is reloaded.
     */
    fun onLandscapesDeletedFromCategory(category: String, items: List<LandscapeViewItem>) {
        Log2.log(logTag, "onLandscapesDeletedFromCategory: cat=" + category + ", count=" + items.size)
        reloadCategoryItems(category = category)
    }

    /**
     * "random" is refreshed synchronously and returns null. A missing "recent" is created first;
     * categoryItem was read before that, so the empty check is skipped and startReloadTask looks
     * the new category up again.
     */
    fun reloadCategoryItems(category: String): Task2? {
        Log2.log(logTag, "reloadCategoryItems: $category")
        flushQueue()
        if ("random" == category) {
            reloadRandomCategory()
            return null
        }
        val categoryItem = findCategory(category)
        if (categoryItem == null && "recent" == category) {
            addRecentCategory()
        }
        // An existing empty category is marked checked and the list reassigned before the reload
        // starts.
        if (categoryItem != null && categoryItem.items.isEmpty()) {
            val list = categoriesEvent.value
            if (list != null) {
                categoryItem.checked = true
                categoriesEvent.value = categoriesEvent.value
            }
        }
        return startReloadTask(category)
    }

    /**
     * Forwards the params to each repository found. Random is enabled only when scrollToLandscape
     * equals "#random", and locationInfo must be non-null when a location repository is
     * registered.
     */
    fun setOrganizerParams(params: LandscapeOrganizerParams) {
        landscapeOrganizerParams = params
        val provider = getRepository<NativeLandscapeRepository>("NativeLandscapeRepository")
        provider?.applyParams(params = params)

        val repository = getRepository<AuthorLandscapeRepository>("AuthorLandscapeRepository")
        repository?.organizerParams = params

        val importedLandscapeRepository = getRepository<ImportedLandscapeRepository>("ImportedLandscapeRepository")
        importedLandscapeRepository?.setCategoryParams(params)

        val randomRepository = getRepository<RandomLandscapeRepository>("RandomLandscapeViewItemProvider")
        randomRepository?.setEnabled("#random" == params.scrollToLandscape)
        getRepository<LocationLandscapeRepository>("LocationLandscapeRepository")?.setLocationInfo(params.locationInfo!!)
    }

    /**
     * Searches the showcase repository's last result, which must exist, for the category and then
     * the landscape; the call returns silently if either is missing and otherwise refreshes that
     * item.
     */
    fun selectShowcaseItem(category: String, landscapeId: String) {
        val repository = getRepository<ListProcessor>("showcaseRepo")
        if (repository is ShowcaseViewItemRepository) {
            val categories = repository.resultEvent.value!!.data ?: return
            var categoryItem: CategoryViewItem? = null
            for (i in categories) {
                if (i.id == category) {
                    categoryItem = i
                    break
                }
            }
            if (categoryItem == null) return
            var landscapeItem: LandscapeViewItem? = null
            for (i2 in categoryItem.items) {
                if (i2.landscapeId == landscapeId) {
                    landscapeItem = i2
                    break
                }
            }
            if (landscapeItem == null) return
            repository.refreshLandscapeItem(landscapeItem)
        }
    }

    /**
     * Author ownership is checked first, so a landscape known to both repositories maps to
     * "author"; null when neither knows it.
     */
    fun findCategoryForLandscape(landscapeId: String): String? {
        var category: String? = null
        val authorRepository = getRepository<AuthorLandscapeRepository>("AuthorLandscapeRepository")
        if (authorRepository == null || !authorRepository.isOwnLandscape(landscapeId)) {
            val importedLandscapeRepository = getRepository<ImportedLandscapeRepository>("ImportedLandscapeRepository")
            if (importedLandscapeRepository == null || !importedLandscapeRepository.containsLandscape(landscapeId)) {
                Log2.log(logTag, "Could not find category for " + landscapeId)
            } else {
                category = "recent"
            }
        } else {
            category = "author"
        }
        return category
    }

    /**
     * Removes the three listeners, disposes the showcase and native repositories and clears both
     * local event dispatchers.
     */
    fun dispose() {
        val provider = getRepository<ShowcaseViewItemRepository>("showcaseRepo")
        provider?.resultEvent?.remove(showcaseListener)
        provider?.dispose()
        val authorRepository = getRepository<AuthorLandscapeRepository>("AuthorLandscapeRepository")
        authorRepository?.changeEvent?.remove(authorListener)

        val importedRepository = getRepository<ImportedLandscapeRepository>("ImportedLandscapeRepository")
        importedRepository?.onChange?.remove(importedListener)

        val nativeRepository = getRepository<NativeLandscapeRepository>("NativeLandscapeRepository")

        nativeRepository?.dispose()
        landscapeChangedEvent.clear()
        categoriesEvent.clear()
    }

    /**
     * Exposes the reload queue read-only as LiveData.
     */
    val reloadStates: LiveData<CategoryReloadState>
        get() = reloadState

    /**
     * Null when the random repository has no landscape id; otherwise a new disabled placeholder
     * item each time.
     */
    val randomItem: LandscapeViewItem?
        get() {
            val provider = getRepository<RandomLandscapeRepository>("RandomLandscapeViewItemProvider")!!
            val randomLandscapeId = provider.getRandomLandscapeId()
            if (randomLandscapeId == null) return null
            return createRandomLandscapeItem(randomLandscapeId)
        }

    fun getCategoriesEvent(): ObservableValue<MutableList<CategoryViewItem>?> {
        return categoriesEvent
    }

    /**
     * Synchronized on this instance.
     */
    @Synchronized
    fun findCategory(category: String): CategoryViewItem? {
        return categoriesMap[category]
    }

    val categories: MutableMap<String, CategoryViewItem>
        get() = categoriesMap

    /**
     * Author items come from the repository itself, so they are found even if the author category
     * is absent from categoriesMap; other ids search the cached category.
     */
    fun findItem(categoryId: String, landscapeId: String): LandscapeViewItem? {
        var item: LandscapeViewItem? = null
        if ("author" != categoryId) {
            val categoryItem = categoriesMap[categoryId]
            if (categoryItem == null) return null
            for (a in categoryItem.items) {
                if (a.landscapeId == landscapeId) {
                    item = a
                    break
                }
            }
        } else {
            val authorRepository = getRepository<AuthorLandscapeRepository>("AuthorLandscapeRepository")
            if (authorRepository != null) {
                item = authorRepository.getLandscape(landscapeId)
            }
        }
        return item
    }

    /**
     * Walks the published list in order and returns the first match; requires a published list and
     * returns null for an empty one.
     */
    fun findItemInAnyCategory(landscapeId: String, condition: (LandscapeViewItem) -> Boolean): LandscapeViewItem? {
        val categories = categoriesEvent.value!!
        var i = 0
        val catSize = categories.size - 1
        if (catSize< 0) return null
        while (true) {
            val categoryItem = categories[i++]
            val item = findItemIn(categoryItem.items, landscapeId, condition)
            if (item != null || i > catSize) {
                return item
            }
        }
    }

    val showcaseRepository: ShowcaseViewItemRepository
        get() = getRepository<ShowcaseViewItemRepository>("showcaseRepo")!!

    /**
     * True only once the showcase repository holds a result that is no longer loading.
     */
    val isShowcaseLoaded: Boolean
        get() {
            val provider = getRepository<ShowcaseViewItemRepository>("showcaseRepo")
            var state: AsyncResult<List<CategoryViewItem>>? = null
            if (provider != null) {
                val r = provider.resultEvent
                if (r != null) {
                    state = r.value
                }
            }
            return state != null && !state.isLoading()
        }

    /**
     * Only "author" and "recent" items can be reloaded; any other category throws.
     */
    fun reloadItem(item: LandscapeViewItem) {
        val category = item.category
        if ("author" == category) {
            val authorRepository = getRepository<AuthorLandscapeRepository>("AuthorLandscapeRepository")
            authorRepository?.reloadLandscape(item = item)
        } else if ("recent" == category) {
            val importedLandscapeRepository = getRepository<ImportedLandscapeRepository>("ImportedLandscapeRepository")
            importedLandscapeRepository?.reloadLandscape(item)
        } else {
            throw IllegalStateException("Not supported")
        }
    }

    companion object {
        /**
         * Ascending by categoryType; e.g. types 1 and 3 give -2, so type 1 sorts first.
         */
        private fun compareByOrder(cat1: CategoryViewItem, cat2: CategoryViewItem): Int {
            return cat1.categoryType - cat2.categoryType
        }
    }
}
