/*
 * Builds the category list for the new-landscapes guide from the showcase model and remembers what
 * was shown, so it can be marked as notified once the guide completes. loadCategories reads the
 * showcase database if needed and then publishes the result of composeItemList. composeItemList
 * turns each group that is new, not yet notified and non-empty into its own category. It gathers
 * the fresh landscapes of all other groups into one leading category with id "newww". The shown
 * groups and landscapes are kept in pendingUpdates, and onGuideFinish writes them back only when
 * the guide was not cancelled.
 */
package app.guide

import androidx.lifecycle.ViewModel
import app.actionmode.CategoryViewItem
import app.actionmode.LandscapeViewItem
import app.i18n.Localization
import app.landscape.repository.ShowcaseViewItemRepository
import landscape.url.LandscapeUrls
import app.settings2.GeneralOptions
import core.AppContext
import app.config2.Log2
import rs.lib.mp.event.MutableLiveEvent
import util.collect.Consumer
import yo.lib.model.landscape.api.showcase.model.GroupModel
import yo.lib.model.landscape.api.showcase.model.ShowcaseLandscapeModel
import yo.lib.model.repository.YoRepository
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

class NewLandscapeViewModel : ViewModel() {

    /**
     * Holds what the last non-empty composeItemList call showed, and is null after
     * applyPendingUpdates. A compose that finds nothing leaves an earlier value in place.
     */
    private var pendingUpdates: PendingUpdates? = null
    private class PendingUpdates {
        val groupModels = mutableListOf<GroupModel>()
        val landscapeItems = mutableListOf<LandscapeViewItem>()
        fun isEmpty(): Boolean {
            return landscapeItems.isEmpty() && groupModels.isEmpty()
        }
    }

    /**
     * Published by loadCategories; getDefaultLandscapeId reads its current value.
     */
    val categories = MutableLiveEvent<List<CategoryViewItem>?>(null)
    val selectedLandscape = MutableLiveEvent<LandscapeViewItem?>(null)

    companion object {
        // Each item is tagged with categoryId, so the same landscape model yields items tied to
        // whichever category lists it.
        private fun buildLandscapeItems(categoryId: String, models: List<ShowcaseLandscapeModel>): List<LandscapeViewItem> {
            return models.map { ShowcaseViewItemRepository.createLandscapeItem(categoryId, it) }
        }
    }

    /**
     * Called for groups which are not shown as a new category. Reports the landscapes of the group
     * which are new and the user has not been notified about yet.
     * Landscapes of the group without a landscape info are not reported.
     * @param model the group which came from server
     * @param consumer the consumer of new landscapes which we have to notify user about
     */
    private fun notifyNewLandscapes(model: GroupModel, consumer: Consumer<LandscapeViewItem>) {
        val landscapes = model.serverModel.landscapes
        for (landscapeModel in landscapes) {
            // Items are created under the "newww" category id because they are shown in the shared
            // category, not under their own group.
            val id = landscapeModel.id.toString()
            val infoManifest = LandscapeInfoCollection.get(LandscapeUrls.buildShortUrl(id))
            // report only fresh ones
            if (infoManifest != null && infoManifest.isNew && !infoManifest.isNotified) consumer.call(ShowcaseViewItemRepository.createLandscapeItem("newww", landscapeModel))
        }
    }

    private fun markGroupsNotified(groups: MutableList<GroupModel>) {
        if (groups.isEmpty()) return
        val startTime = System.currentTimeMillis()
        val repository = YoRepository.showcaseRepository
        val model = repository.showcaseModel
        for (i in groups.indices) {
            val source = groups[i]
            // A group is flagged only if a group with the same id is still in the current showcase
            // model; the flag is set on the passed-in GroupModel itself.
            val index = model.groups.indexOfFirst {  it.groupId == source.groupId }
            if (index != -1) source.localModel.isNotified = true
        }
        Log2.logFormat("NewLandscapeViewModel", "updateGroups: items %d in %d ms", groups.size, (System.currentTimeMillis() - startTime))

        // The changed flags are persisted in one asynchronous write after the loop rather than
        // once per group.
        repository.writeAsync()
    }

    private fun markLandscapesNotified(landscapes: List<LandscapeViewItem>) {
        if (landscapes.isEmpty()) return
        val startTime = System.currentTimeMillis()
        for (i in landscapes.indices) {
            // Landscapes whose info is no longer in the collection are skipped; apply() is called
            // for each info to store its changed flag.
            val info = LandscapeInfoCollection.get(landscapes[i].landscapeId) ?: continue
            info.isNotified = true
            info.apply()
        }
        Log2.logFormat("NewLandscapeViewModel", "updateLandscapeInfos: items %d in %d ms", landscapes.size, (System.currentTimeMillis() - startTime))
    }

    private fun applyPendingUpdates() {
        val updates = pendingUpdates ?: return
        markLandscapesNotified(updates.landscapeItems)
        markGroupsNotified(updates.groupModels)
        // Cleared so that a second finish does not apply the same updates again.
        pendingUpdates = null
    }

    fun composeItemList(): List<CategoryViewItem> {
        val startTime = System.currentTimeMillis()
        val categories = mutableListOf<CategoryViewItem>()
        val newCategoryItem = CategoryViewItem("newww", Localization.translate("Landscapes"))
        newCategoryItem.items = mutableListOf()
        val model = YoRepository.showcaseRepository.showcaseModel
        val itemsToUpdate = PendingUpdates()

        Log2.logFormat("NewLandscapeViewModel", "composeItemList: processing %d groups", model.groups.size)
        for (i in model.groups.indices) {
            val groupModel = model.groups[i]
            val localGroupModel = groupModel.localModel
            val groupId = groupModel.groupId.toString()
            // Example: a group with isNew=true, isNotified=false and three landscapes becomes its
            // own category of three items. If the group were already notified or had no
            // landscapes, only its individually fresh landscapes would go into the shared
            // category.
            if (localGroupModel.isNew && !localGroupModel.isNotified && groupModel.serverModel.landscapes.isNotEmpty()) {
                val category = CategoryViewItem(groupId, Localization.translate(groupModel.serverModel.name))
                val items = category.items
                items.clear()
                items.addAll(buildLandscapeItems(groupId, groupModel.serverModel.landscapes))
                categories.add(category)
                itemsToUpdate.groupModels.add(groupModel)
            } else {
                val newItems = mutableListOf<LandscapeViewItem>()
                notifyNewLandscapes(groupModel) { landscapeItem ->
                    if (itemsToUpdate.landscapeItems.contains(landscapeItem)) return@notifyNewLandscapes
                    newItems.add(landscapeItem)
                    itemsToUpdate.landscapeItems.add(landscapeItem)
                }
                if (newItems.isNotEmpty()) {
                    newCategoryItem.items.addAll(newItems)
                }
            }
        }
        if (newCategoryItem.items.isNotEmpty()) {
            // The shared category goes first and only when it has items, so every returned
            // category holds at least one item.
            categories.add(0, newCategoryItem)
        }
        Log2.logFormat("NewLandscapeViewModel", "composeItemList: finished in %d ms, landscapes=%d, categories %d",
            (System.currentTimeMillis() - startTime), newCategoryItem.items.size, categories.size)
        // An empty result does not overwrite pendingUpdates.
        if (!itemsToUpdate.isEmpty())
        {
            pendingUpdates = itemsToUpdate
        }
        return categories
    }

    fun getDefaultLandscapeId(): String? {
        val categories = categories.getValue()
        // Every category here holds at least one item (see composeItemList), so items[0] exists.
        if (categories == null || categories.isEmpty()) return null
        val category = categories[0]

        // When the shared "newww" category leads and others follow, the default comes from the
        // second category; otherwise it comes from the first one.
        return when (category.id) {
            "newww" -> if (categories.size != 1) categories[1].items[0].landscapeId else categories[0].items[0].landscapeId
            else -> categories[0].items[0].landscapeId
        }
    }

    fun loadCategories() {
        val repository = YoRepository.showcaseRepository

        // When the model is already loaded, the list is composed at once; otherwise composition
        // waits for the one-shot read-finished signal.
        if (repository.showcaseModel.isLoaded) {
            categories.setValue(composeItemList())
            return
        }

        repository.readShowcaseDatabase()
        repository.onReadShowcaseFinished.addOnce {
            categories.setValue(composeItemList())
        }
    }

    fun onGuideFinish(cancelled: Boolean) {
        Log2.logFormat("NewLandscapeViewModel", "onGuideFinish: cancelled=%b", cancelled)
        AppContext.Instance.get().finishGuide()
        // A cancelled guide still finishes, but the pending flag and the notified marks stay
        // untouched, so the same items are offered again next time.
        if (cancelled) return

        GeneralOptions.setBoolean("new_landscapes_notification_pending", false)
        applyPendingUpdates()
    }

    fun selectLandscape(landscapeItem: LandscapeViewItem?) {
        selectedLandscape.setValue(landscapeItem)
    }
}
