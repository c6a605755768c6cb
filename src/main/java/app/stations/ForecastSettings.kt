package app.stations

import app.location.LocationInfo

/**
 * Forecast provider setting of one location (after setLocationId) or of none (after resetLocation,
 * when the global default applies). Changes go through WeatherSettingsController, which applies
 * them to the location info and saves the recents.
 */
class ForecastSettings {
    private val controller = WeatherSettingsController()
    private var location: LocationInfo? = null

    fun setLocationId(locationId: String) {
        controller.loadLocation(locationId)
        location = controller.currentLocation
    }

    fun resetLocation() {
        location = null
    }

    fun getLocation(): LocationInfo? = location

    fun getProviderId(requestId: String): String? = location?.getProviderId(requestId)

    fun setProviderId(providerId: String?, apply: Boolean) {
        if (location == null) return
        controller.onForecastProviderSelected(providerId, apply)
    }

    fun clearProvider(requestId: String) {
        if (location == null) return
        controller.clearProvider(requestId)
        controller.applyChanges()
    }
}
