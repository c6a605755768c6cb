package app.stations

import android.os.Bundle
import app.alarms.ToastDuration
import app.flags.LocationState
import app.weather.property.LocationArgsKt
import kotlinx.serialization.json.JsonObject

/**
 * Builds what the station screens pass around: the stations map arguments, station rows read
 * from the server's station list, the station list url, and the location state read from a
 * properties screen's arguments.
 */
class StationFactory {
    companion object StationFactoryInstance {
        fun createArguments(latitude: Double, longitude: Double, locationId: String): Bundle {
            return StationsMapViewModel.createArgs(latitude, longitude, locationId)
        }

        fun createItem(json: JsonObject): StationListItem {
            return StationsMapViewModel.parseStation(json)
        }

        fun buildUrl(latitude: Double, longitude: Double): String {
            return StationsMapViewModel.buildStationsUrl(latitude, longitude)
        }

        @JvmStatic
        fun toToastDuration(longDuration: Boolean): Int {
            return ToastDuration.toToastLength(longDuration)
        }

        @JvmStatic
        fun fromArguments(args: Bundle): LocationState {
            return LocationArgsKt.fromBundle(args)
        }
    }
}
