/*
 * Builds the list of category view items from the showcase model in
 * YoRepository.showcaseRepository and publishes it through resultEvent as an AsyncResult. loadMore
 * takes one of three paths: the showcase is still loading, it is already loaded, or it must first
 * be read from the database. Each path ends by running the task from createPrepareTask, which
 * builds items in prepareResults and sets per-landscape flags in updateCategoryLandscapes before
 * publishing success. process appends the last successful list to a caller's list, or starts a
 * load while the state is still idle. A trial-state listener reloads on license changes, and
 * dispose must be called to unregister it.
 */
package app.landscape.repository

import app.actionmode.CategoryViewItem
import app.actionmode.LandscapeViewItem
import app.config.AppRegistry
import app.config2.Dispatcher
import app.config2.Log2
import app.i18n.Localization
import app.math.AppUtil
import app.request.AsyncResult
import landscape.url.LandscapeUrls
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObservableValue
import rs.lib.task2.ResultTask
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import yo.lib.model.landscape.api.showcase.model.GroupModel
import yo.lib.model.landscape.api.showcase.model.ShowcaseLandscapeModel
import yo.lib.model.repository.YoRepository
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.mp.gl.landscape.model.LandscapeViewInfo

class ShowcaseViewItemRepository: ListProcessor {
    /**
     * Idle until the first loadMore, then loading, then success with the prepared list or error
     * when the showcase failed to load; loadMore relies on the loading state to ignore repeated
     * calls.
     */
    val resultEvent = ObservableValue<AsyncResult<List<CategoryViewItem>>>(AsyncResult.idle())

    private val licenseListener: (Any) -> Unit

    /**
     * Kept so onLicenseChange reloads only when the license status actually flips.
     */
    private var hasLicense = AppRegistry.trialState.hasLicense()

    private var items = mutableListOf<CategoryViewItem>()

    init {
        // The lambda is stored in a field so dispose can remove the same instance; until then the
        // trial state keeps a reference to this repository.
        licenseListener = { onLicenseChange() }
        AppRegistry.trialState.onChange.add(licenseListener)
    }

    private val cacheTimeoutMs: Long
        get() = 14L * 24 * 60 * 60 * 1000

    private fun onLicenseChange() {
        Log2.debug("LandscapeOrganizer::ShowcaseViewItemRepository", "onLicenseChange")
        val hasLicenseNext = AppRegistry.trialState.hasLicense()
        if (hasLicenseNext == hasLicense) return
        hasLicense = hasLicenseNext
        loadMore()
    }

    /**
     * Runs once the showcase repository signals that its load finished; if the model is not loaded
     * it publishes an error with no data, otherwise it rebuilds the items.
     */
    private fun handleUpdateTaskFinished() {
        val ok = YoRepository.showcaseRepository.showcaseModel.isLoaded

        Log2.debug("LandscapeOrganizer::ShowcaseViewItemRepository", "handleUpdateTaskFinished: ok=${ok}")
        if (ok) {
            items.clear()
        }

        if (!ok) {
            resultEvent.value = AsyncResult.error(null)
            return
        }
        createPrepareTask().start()
    }

    /**
     * doRun fills the result list and doFinish decorates it, so items is replaced and success is
     * published only after the trial flags are set.
     */
    private fun createPrepareTask(): Task2 {
        return object: ResultTask<MutableList<CategoryViewItem>>() {

            override val result = arrayListOf<CategoryViewItem>()

            override fun doFinish(e: TaskEvent) {
                val list = result
                updateCategoryLandscapes(list)
                Log2.debug("LandscapeOrganizer::ShowcaseViewItemRepository",
                    "createPrepareResultsTask: finished. Item count ${result.size}")
                items = result
                resultEvent.value = AsyncResult.success(result)
            }

            override fun doRun() {
                result.clear()
                result.addAll(prepareResults())
            }
        }
    }

    private fun prepareResults(): MutableList<CategoryViewItem> {
        AppUtil.assertNotWorkerThread()
        Log2.debug("LandscapeOrganizer::ShowcaseViewItemRepository", "prepareResults")
        val tStart = System.currentTimeMillis()

        val model = YoRepository.showcaseRepository.showcaseModel

        val result = ArrayList<CategoryViewItem>(model.groups.size)

        model.groups.forEachIndexed { index, groupModel ->
            val item = createGroupItem(groupModel as GroupModel)
            // The server index is kept in count so compareItems can fall back on the original
            // order.
            item.count = index
            result.add(item)
        }
        // Example: groups at indexes 0, 1 and 2 where only index 2 is collapsible end up ordered
        // 2, 0, 1.
        result.sortWith { a, b -> compareItems(a, b) }

        Log2.info("LandscapeOrganizer::ShowcaseViewItemRepository",
            "prepareResults: finished in ${System.currentTimeMillis() - tStart} ms")

        return result
    }

    /**
     * New categories first,
     * then the rest in their original order
     */
    private fun compareItems(a: CategoryViewItem, b: CategoryViewItem): Int {
        // Two items with the same collapsible value compare by count, so counts 3 and 1 give 2 and
        // the first item sorts after the second.
        return if (a.collapsible && !b.collapsible) -1
        else if (!a.collapsible && b.collapsible) 1
        else a.count - b.count
    }

    private fun createGroupItem(groupModel: GroupModel): CategoryViewItem {
        val groupId = groupModel.groupId.toString()
        val serverModel = groupModel.serverModel
        val localModel = groupModel.localModel

        val item = CategoryViewItem(groupId, Localization.translate(serverModel.name))
        item.favorite = true
        item.hidden = serverModel.isPremium
        // Age of the local record; a group is collapsible only when that age is under fourteen
        // days and the local isNew flag is set, e.g. three days old and new gives collapsible with
        // timestamp holding the age in ms.
        val timeout = System.currentTimeMillis() - localModel.timestamp
        item.collapsible = timeout < cacheTimeoutMs && localModel.isNew
        if (item.collapsible) {
            item.timestamp = timeout
        }
        val landscapeItems = ArrayList<LandscapeViewItem>()
        item.items = landscapeItems
        val isOptionsMode = AppRegistry.options.isPremium()
        val n = serverModel.landscapes.size
        for (i in 0 until n) {
            val landscapeModel = serverModel.landscapes[i]
            val landscapeItem = createLandscapeItem(groupId, landscapeModel)
            // This reset is provisional, because updateLandscapeTrialState recomputes bookmarked
            // for every landscape in the task's doFinish.
            if (isOptionsMode || hasLicense) {
                landscapeItem.bookmarked = false
            }
            landscapeItems.add(landscapeItem)
        }
        // Only the group whose id is "13" starts expanded; createLandscapeItem marks landscapes
        // favorite with the same id check.
        item.expanded = groupId == "13"
        return item
    }

    /**
     * checkNotNull throws IllegalStateException when LandscapeInfoCollection has no info for a
     * landscape id, which aborts the whole doFinish.
     */
    private fun updateCategoryLandscapes(items: MutableList<CategoryViewItem>) {
        AppUtil.flushQueue()
        val tStart = Dispatcher.currentTimeMillis()
        for (item in items) {
            item.items.forEachIndexed { index, item2 ->
                val landscapeItem = item2 as LandscapeViewItem
                val info = checkNotNull(LandscapeInfoCollection.get(landscapeItem.landscapeId))
                // purchased ends true only for a non-collapsible category, info younger than
                // fourteen days and info.isNew; e.g. a two-day-old landscape with isNew false
                // becomes true here and then false on the next line.
                landscapeItem.purchased = !item.collapsible && System.currentTimeMillis() - info.timestamp < cacheTimeoutMs
                if (landscapeItem.purchased) landscapeItem.purchased = info.isNew
                updateLandscapeTrialState(landscapeItem)
            }
        }
        Log2.info("LandscapeOrganizer::ShowcaseViewItemRepository",
            "updateCategoryLandscapes: finished in ${System.currentTimeMillis() - tStart} ms")
    }

    /**
     * Public entry point for recomputing one item's trial flags without rebuilding the whole list.
     */
    fun refreshLandscapeItem(item: LandscapeViewItem) {
        updateLandscapeTrialState(item)
    }

    private fun updateLandscapeTrialState(item: LandscapeViewItem) {
        val info = checkNotNull(LandscapeInfoCollection.get(item.landscapeId))
        val landscapeModel = checkNotNull(info.serverInfo)
        // When purchase is available and the landscape is premium, exactly one of pinned and
        // bookmarked ends true: pinned in trial mode without options premium, bookmarked
        // otherwise. If that branch does not run, pinned keeps its previous value.
        item.bookmarked = false
        val optionsMode = AppRegistry.options.isPremium()
        val isPurchaseAvailable = AppRegistry.trialState.isPurchaseAvailable()
        if (isPurchaseAvailable) {
            item.bookmarked = landscapeModel.isPremium()
            if (item.bookmarked) {
                item.pinned = info.isTrialMode() && !optionsMode
                item.bookmarked = !item.pinned
            }
        }
    }

    override fun process(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        Log2.debug("LandscapeOrganizer::ShowcaseViewItemRepository", "composeItemList")

        // Only a success copies data into the caller's list; loading and error return it
        // unchanged, and idle starts loadMore, whose result arrives later through resultEvent.
        val resultEvent = resultEvent
        if (resultEvent.value.isSuccess()) {
            resultEvent.value.data?.forEach { list.add(it) }
        }
        else if (resultEvent.value.isIdle()) {
            loadMore()
        }
        return list
    }

    fun dispose() {
        // Removes the listener added in init and disposes resultEvent; the repository should not
        // be used afterwards.
        AppRegistry.trialState.onChange.remove(licenseListener)
        resultEvent.dispose()
    }

    fun loadMore() {
        Log2.debug("LandscapeOrganizer::ShowcaseViewItemRepository", "loadMore:")
        AppUtil.flushQueue()

        if (resultEvent.value.isLoading()) {
            Log2.debug("LandscapeOrganizer::ShowcaseViewItemRepository", "loadMore: Already loading")
            return
        }

        // The state is set to loading before any asynchronous work, so calls made while waiting
        // return at the guard above.
        resultEvent.value = AsyncResult.loading()

        val repository = checkNotNull(YoRepository.showcaseRepository)

        if (repository.isShowcaseLoading()) {
            Log2.debug("LandscapeOrganizer::ShowcaseViewItemRepository", "loadMore: waiting for update task to finish")
            // A load is already running, so this call just waits for its finish signal.
            repository.onShowcaseLoadFinished.addOnce {
                handleUpdateTaskFinished()
            }
        }
        else if (repository.showcaseModel.isLoaded) {
            // The cached model is published right away, and a fresh load is then requested; this
            // path does not subscribe to its finish, so the refreshed data is not rebuilt here.
            Log2.debug("LandscapeOrganizer::ShowcaseViewItemRepository", "loadMore: preparing result from cache")
            val task = createPrepareTask()
            task.onFinishSignal.addOnce {
                repository.requestLoadShowcaseTask()
            }
            task.start()
        }
        else {
            Log2.debug("LandscapeOrganizer::ShowcaseViewItemRepository", "loadMore: loading showcase from DB")
            repository.readShowcaseDatabase()

            repository.onReadShowcaseFinished.addOnce {
                // After the database read, a loaded model is published at once, followed by a
                // network load whose finish triggers a rebuild; otherwise the load is requested
                // and the result waits for it.
                if (repository.showcaseModel.isLoaded) {
                    Log2.debug("LandscapeOrganizer::ShowcaseViewItemRepository", "loadMore: preparing result from cache")
                    val task = createPrepareTask()
                    task.onFinishSignal.addOnce {
                        repository.requestLoadShowcaseTask()
                        repository.onShowcaseLoadFinished.addOnce {
                            handleUpdateTaskFinished()
                        }
                    }
                    task.start()
                }
                else {
                    Log2.debug("LandscapeOrganizer::ShowcaseViewItemRepository", "loadMore: waiting for update task to finish")
                    repository.requestLoadShowcaseTask()
                    repository.onShowcaseLoadFinished.addOnce {
                        handleUpdateTaskFinished()
                    }
                }
            }
        }
    }

    fun saveGroupItem(item: CategoryViewItem) {
        AppUtil.flushQueue()
        val showcaseRepository = YoRepository.showcaseRepository
        val model = showcaseRepository.showcaseModel
        // The item's collapsible state is written back as the local isNew flag and the group is
        // marked notified before an asynchronous save. A non-numeric id throws
        // NumberFormatException, which is caught so nothing is written, and an unknown group id
        // returns silently.
        try {
            val groupId = item.id.toLong()
            val groupModel = model.groups.find {(it as GroupModel).groupId == groupId } as GroupModel? ?: return
            groupModel.let {
                it.localModel.isNew = item.collapsible
                it.localModel.isNotified = true
            }

            YoRepository.showcaseRepository.writeGroupAsync(groupModel)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * In the companion object so other code can build landscape items without an instance;
         * timestamp carries the download count, and enabled starts false.
         */
        fun createLandscapeItem(category: String, landscapeModel: ShowcaseLandscapeModel): LandscapeViewItem {
            val landscapeId = landscapeModel.id.toString()
            val landscapeItem = LandscapeViewItem(category, LandscapeUrls.buildShortUrl(landscapeId))
            landscapeItem.landscapeName = landscapeId
            landscapeItem.title = landscapeModel.name
            landscapeItem.enabled = false
            landscapeItem.thumbnailPath = LandscapeUrls.buildThumbUrl(landscapeId)
            landscapeItem.timestamp = landscapeModel.downloads
            landscapeItem.favorite = "13".equals(category, ignoreCase = true)
            landscapeItem.night = landscapeModel.hasView(LandscapeViewInfo.ID_NIGHT)
            return landscapeItem
        }
    }
}
