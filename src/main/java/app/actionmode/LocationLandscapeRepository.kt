/*
 * Adds a "near" category to the organizer's category list, built from the landscapes that the
 * location's server info reports. process calls loadItems, which calls createItems, and each
 * server landscape becomes an unlocked NearbyLandscapeItem. Its id and thumbnail are built from
 * the landscape's short id. setLocationInfo must run before process: myLocationInfo is lateinit,
 * and reading it earlier throws UninitializedPropertyAccessException. When there are no
 * landscapes, the list is returned unchanged.
 */
package app.actionmode

import app.config2.Log2
import app.i18n.Localization
import app.landscape.repository.ListProcessor
import app.location.LocationInfo
import app.location.Location2
import landscape.url.LandscapeUrls
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.mp.gl.landscape.model.LandscapeViewInfo

class LocationLandscapeRepository : ListProcessor {
    private lateinit var myLocationInfo: LocationInfo

    private fun createItems(landscapes: Array<Location2.Landscape>?): List<LandscapeViewItem> {
        val list = ArrayList<LandscapeViewItem>()
        // A null server array gives an empty list, so process then adds no category.
        if (landscapes == null) return list
        for (info in landscapes) {
            val landscapeId = LandscapeUrls.buildShortUrl(info.shortId)
            val item = NearbyLandscapeItem(landscapeId)
            item.title = info.name
            // A null short id throws IllegalStateException and stops the whole load, not just this
            // item.
            item.landscapeName = checkNotNull(info.shortId)
            item.thumbnailPath = LandscapeUrls.buildThumbUrl(info.shortId)
            LandscapeInfoCollection.get(landscapeId)
            item.night = info.hasView(LandscapeViewInfo.ID_NIGHT)
            item.unlocked = true
            list.add(item)
        }
        return list
    }

    private fun loadItems(): List<LandscapeViewItem> {
        Log2.log(LOG_TAG, "loadItems: started")
        val start = System.currentTimeMillis()

        val landscapes = myLocationInfo.serverInfo.getLandscapes()
        val list = ArrayList<LandscapeViewItem>()
        val items = createItems(landscapes)
        list.addAll(items)
        Log2.log(LOG_TAG, "loadItems: finished in " + (System.currentTimeMillis() - start) + " ms with " + items.size + " items")
        return list
    }

    override fun process(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val cat = CategoryViewItem("near", Localization.translate("Nearby"))
        val items = loadItems()
        if (!items.isEmpty()) {
            cat.items.addAll(items)
        }

        // The category is appended only when it has items; the caller's list is changed in place
        // and also returned.
        if (items.isEmpty()) return list
        list.add(cat)
        return list
    }

    fun setLocationInfo(locationInfo: LocationInfo) {
        this.myLocationInfo = locationInfo
    }

    companion object LocationLandscapeRepositoryCompanion {
        private const val LOG_TAG = "LocationLandscapeRepository"
    }
}
