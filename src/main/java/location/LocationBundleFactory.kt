/*
 * Packs a location's id, name, geolocation flag and category item into a new ValueMap under fixed
 * string keys.
 */
package location

import android.os.Parcelable
import app.math.ValueMap

object LocationBundleFactory {
    fun createLocationBundle(locationId: String, locationName: String, isGeoLocation: Boolean, categoryItem: Parcelable): ValueMap {

        val response = ValueMap()
        response.putString("locationId", locationId)
        response.putString("locationName", locationName)
        response.putBoolean("isGeoLocation", isGeoLocation)
        response.putObject("categoryItem", categoryItem)
        return response
    }
}
