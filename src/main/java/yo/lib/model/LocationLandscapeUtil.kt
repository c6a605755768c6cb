/*
 * Tracks which landscapes in a location's server info the user has been told about.
 * findLandscapesToNotifyAbout lists the short ids whose LandscapeInfo is not yet notified, and
 * markAllLandscapesNotified sets that flag and persists it. Both must run on the Dispatcher
 * thread, and both resolve the location with getByIdOrThrow, so an unknown id throws.
 */
package yo.lib.model

import landscape.url.LandscapeUrls
import app.location.LocationInfoCollection
import app.config2.Dispatcher
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

object LocationLandscapeUtil {
    /**
     * Finds landscapes of the location that were not notified about yet.
     *
     * @param locationId location ID
     */
    @JvmStatic
    fun findLandscapesToNotifyAbout(locationId: String?): Array<String> {
        Dispatcher.get().checkThread()
        if (locationId == null) {
            return arrayOf()
        }
        val locationInfo = LocationInfoCollection.getByIdOrThrow(locationId)
        val landscapes = locationInfo.serverInfo.getLandscapes()
        // A null or empty landscape list gives an empty array.
        if (landscapes == null || landscapes.isEmpty()) return arrayOf<String>()
        val result = ArrayList<String>()
        for (landscape in landscapes) {
            // Every landscape must have a shortId; a null one throws IllegalStateException.
            val shortId = checkNotNull(landscape.shortId)
            val info = LandscapeInfoCollection.get(LandscapeUrls.buildShortUrl(shortId))
            // Landscapes with no LandscapeInfo under their short URL are skipped rather than
            // reported.
            if (info != null) {
                if (!info.isNotified) {
                    result.add(shortId)
                }
            }
        }
        return result.toTypedArray<String>()
    }

    /**
     * Marks all landscapes of the location as notified.
     */
    @JvmStatic
    fun markAllLandscapesNotified(locationId: String?) {
        Dispatcher.get().checkThread()
        if (locationId == null) return
        val locationInfo = LocationInfoCollection.getByIdOrThrow(locationId)
        val landscapes = locationInfo.serverInfo.getLandscapes()
        if (landscapes == null || landscapes.isEmpty()) return
        for (landscape in landscapes) {
            val shortId = checkNotNull(landscape.shortId)
            val info = LandscapeInfoCollection.get(LandscapeUrls.buildShortUrl(shortId))
            if (info != null) {
                if (!info.isNotified) {
                    info.isNotified = true
                    // Each changed info is applied on its own, then the whole collection is
                    // applied once after the loop.
                    info.apply()
                }
            }
        }
        LandscapeInfoCollection.apply()
    }
}
