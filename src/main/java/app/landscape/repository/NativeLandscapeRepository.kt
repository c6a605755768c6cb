/*
 * Builds the "native" category from the landscape packages the app knows, turning each one with
 * available info into a view item with a bundled asset thumbnail and trial flags. process calls
 * loadItems, which stores the built list. refreshLandscape uses that stored list to find the
 * selected item's index and dispatch an updated event through changeEvent. refreshLandscape also
 * detaches changeListener from the info collection once the selected item's info exists. dispose
 * detaches the listener as well.
 */
package app.landscape.repository

import app.actionmode.ActionModeItem
import app.actionmode.CategoryViewItem
import app.actionmode.LandscapeViewItem
import app.config.AppRegistry
import app.config2.Log2
import app.device.DeviceInfo
import app.i18n.Localization
import landscape.url.AppPackages as LandscapePackages
import app.landscape5.LandscapeOrganizerParams
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.fromLambda
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

class NativeLandscapeRepository: ListProcessor {
    private var selected: LandscapeViewItem? = null

    private val changeListener = fromLambda<rs.lib.mp.event.Event> {
        refreshLandscape()
    }

    private var landscapes: List<LandscapeViewItem> = ArrayList()

    val changeEvent = EventDispatcher<ActionModeItem>()

    companion object {
        fun buildThumbnailUrl(landscapeId: String): String {
            // Takes the text after the first dot, or the whole id when there is none, since
            // indexOf then returns -1; "pkg.forest" gives ".../thumb/forest.jpg".
            val idPart = landscapeId.substring(landscapeId.indexOf(".") + 1, landscapeId.length)
            return "file:///android_asset/landscape/thumb/$idPart.jpg"
        }

        // Returns true when the trial related flags of the item have changed
        fun updateViewItemFlags(viewItem: LandscapeViewItem): Boolean {
            // Requires landscapeInfo to be set; otherwise checkNotNull throws
            // IllegalStateException.
            val info = checkNotNull(viewItem.landscapeInfo)
            val hideTrialDays = AppRegistry.options.isPremium()
            val trialState = AppRegistry.trialState
            val unlocked = trialState.isUnlocked
            // A flag is possible only when the trial is unlocked and the landscape is premium, and
            // for native landscapes only while no paid state is active. A nonzero trialDaysCounter
            // then gives pinned, and zero gives bookmarked.
            var bookmarked = unlocked && info.isPremium() && (!info.isNative() || !trialState.isPaidActive)
            var pinned = bookmarked && info.trialDaysCounter != 0
            // changed compares the computed flags with the stored ones before the premium-options
            // hiding is applied to the stored values.
            var changed = viewItem.pinned != pinned
            viewItem.pinned = pinned && !hideTrialDays
            bookmarked = bookmarked && info.trialDaysCounter == 0
            changed = changed || bookmarked != viewItem.bookmarked
            viewItem.bookmarked = bookmarked && !hideTrialDays
            return changed
        }
    }

    private fun getThumbnailUrl(info: LandscapeInfo): String {
        val infoId = checkNotNull(info.id)
        // Only native ids get a bundled asset thumbnail; any other id throws Error.
        if (!LandscapeInfo.isNative(infoId)) {
            throw Error("NOT supported")
        }
        return buildThumbnailUrl(infoId)
    }

    private fun refreshLandscape() {
        // Returns early when nothing is selected, the info is absent, or a thumbnail is already
        // set. The listener is removed as soon as the info exists, even if the thumbnail was
        // already present.
        val landscapeViewItem = selected ?: return
        val infoCollection = LandscapeInfoCollection
        if (!infoCollection.has(landscapeViewItem.landscapeId)) return
        infoCollection.onChange.remove(changeListener)
        val info = LandscapeInfoCollection.get(landscapeViewItem.landscapeId) ?: return
        if (landscapeViewItem.thumbnailPath != null) return
        landscapeViewItem.thumbnailPath = getThumbnailUrl(info)
        Log2.info("NativeLandscapeRepository", "handleCollectionInfoChange: info update for ${landscapeViewItem.landscapeId}")
        // indexOf finds the item only if it is the same object held in the last loaded list.
        val index = landscapes.indexOf(landscapeViewItem)
        if (index > -1) {
            changeEvent.dispatch(ActionModeItem.factory.updated(index, landscapeViewItem))
        }
    }

    private fun loadItems(): List<LandscapeViewItem> {
        Log2.info("NativeLandscapeRepository", "loadItems: started")
        val start = System.currentTimeMillis()
        val landscapeIds = listOf(*LandscapePackages.knownPackages)
        val landscapes: MutableList<LandscapeViewItem> = ArrayList(landscapeIds.size + 1)
        for (landscapeId in landscapeIds) {
            // Ids without info in the collection are skipped, so the result can be shorter than
            // knownPackages.
            val landscapeInfo = LandscapeInfoCollection.get(landscapeId) ?: continue
            val title = Localization.translate(checkNotNull(landscapeInfo.manifest.name))
            val viewItem = LandscapeViewItem("native", checkNotNull(landscapeInfo.id))
            viewItem.landscapeInfo = landscapeInfo
            viewItem.title = title
            viewItem.thumbnailPath = getThumbnailUrl(landscapeInfo)
            viewItem.enabled = title.isNotEmpty()
            updateViewItemFlags(viewItem)
            // Bookmarked items are disabled, except on Amazon devices.
            if (viewItem.bookmarked && !DeviceInfo.isAmazon) {
                viewItem.enabled = false
            }
            landscapes.add(viewItem)
        }
        val end = System.currentTimeMillis()
        Log2.info("NativeLandscapeRepository", "loadItems: finished in ${end - start} ms")
        // Stored so refreshLandscape can look up indices later.
        this.landscapes = landscapes
        return landscapes
    }

    fun applyParams(params: LandscapeOrganizerParams) {
        val locationId = params.locationId
    }

    override fun process(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val category = CategoryViewItem("native", Localization.translate("Live landscapes"))
        val landscapes = loadItems()
        category.items.addAll(landscapes)
        list.add(category)
        return list
    }

    fun dispose() {
        LandscapeInfoCollection.onChange.remove(changeListener)
        changeEvent.clear2()
    }
}
