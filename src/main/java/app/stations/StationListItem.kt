/*
 * A station row that adds the provider id, the parsed WeatherStation, update text, staleness, and
 * a selection flag. distanceText is empty when the distance is NaN. Otherwise it converts
 * kilometres to metres for the "distance" formatter and prefixes the translated "Distance" label.
 */
package app.stations

import data.UnitFormatter
import app.i18n.Localization
import app.location.WeatherStation

class StationListItem constructor(id: String, name: String, val providerId: String, var station: WeatherStation?) :
    LocationListItem(ItemType.TYPE_STATION, id, name, null) {

    var updateText: String? = null
    var isStale: Boolean = false
    var latitude: Double = 0.0
    var longitude: Double = 0.0

    var label: String = ""

    var isSelected = false
    var distanceKm = Float.NaN

    val isAeris: Boolean by lazy {
        "aeris" == providerId
    }

    val distanceText: String
        get() {
            if (distanceKm.isNaN()) return ""
            val s = UnitFormatter.format("distance", distanceKm * 1000, true)
            return Localization.translate("Distance") + " - " + s
        }

    override fun toString(): String {
        return super.toString() + ": " + this.itemId + "/" + this.providerId
    }
}
