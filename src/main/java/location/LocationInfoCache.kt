package location

import app.location.LocationInfo
import app.location.LocationInfoCollection

/**
 * Location infos known to the app, by location id.
 */
object LocationInfoCache {
    @JvmStatic
    fun get(id: String): LocationInfo = LocationInfoCollection.getByIdOrThrow(id)

    @JvmStatic
    fun getOrNull(id: String?): LocationInfo? = LocationInfoCollection.findById(id)
}
