/*
 * Stages and commits the weather provider and station choices for one location in the weather
 * settings. loadLocation, or reloadLocation for the home location, must run first to fill
 * currentLocation and savedLocation; until then getters return null, an empty provider or (0,0),
 * and setters do nothing. Provider and station changes are staged on currentLocation. apply()
 * commits them, followed by notifyRecentsChanged and flushPendingUpdate, either through
 * applyChanges or when a handler's apply flag is true.
 */
package app.stations

import astro.AstroCalculator
import app.config.AppRegistry
import app.config2.ErrorReporter
import core.Logger
import app.location.LocationInfo
import app.location.LocationInfoCollection
import app.location.LocationManager2
import app.location.WeatherStation
import app.map2.MapPoint
import app.device2.Assertions
import weather.WeatherManager

class WeatherSettingsController {
    /**
     * Null until loadLocation finds a current info id; every setter skips its changes while it is
     * null.
     */
    var currentLocation: LocationInfo? = null
        private set
    /**
     * Resolved through resolveId in loadLocation and returned by getForecastLocation.
     */
    private var savedLocation: LocationInfo? = null
    private var currentLocationId: String? = null
    /**
     * Created lazily on the first isNightAt call and reused after that.
     */
    private val timeZoneHelper by lazy { AstroCalculator() }

    fun applyChanges() {
        currentLocation?.apply()
        weatherPreferences.notifyRecentsChanged()
        weatherPreferences.flushPendingUpdate()
    }

    /**
     * Uses the explicit forecast provider, falling back to the effective default, and returns ""
     * when no name resolves.
     */
    fun getForecastProvider(): String {
        val providerId = getSettingValue("forecast")
        return WeatherManager.resolveProviderName(
            "forecast",
            providerId ?: WeatherManager.getEffectiveProviderId("forecast"),
        ) ?: ""
    }

    fun getForecastLocation(): LocationInfo? = savedLocation

    fun getSettingValue(requestId: String): String? {
        val info = currentLocation ?: return null
        return info.getProviderId(requestId)
    }

    /**
     * Auto-location on "#home" uses the home provider's coordinates; otherwise the current
     * location's geo info is used; with neither, the result is (0,0).
     */
    val locationCoords: MapPoint
        get() {
        val info = currentLocation
        var longitude = 0.0
        var latitude = 0.0
        if (this.weatherPreferences.isAutoLocation() &&
            Assertions.equal(
                this.currentLocationId,
                "#home",
            )
        ) {
            val geo = this.weatherPreferences.getHomeProvider()
            latitude = geo.latitude
            longitude = geo.longitude
        } else if (info != null) {
            latitude = info.getGeoInfo().latitude
            longitude = info.getGeoInfo().longitude
        }
        return MapPoint(latitude, longitude)
    }

    private val weatherPreferences: LocationManager2
        get() = AppRegistry.billing

    fun reloadLocation() {
        val homeId = weatherPreferences.getHomeId()
        loadLocation(homeId)
    }

    /**
     * currentLocation is replaced only when a current info id is found, so an earlier value can
     * remain. A null resolveId result makes checkNotNull throw.
     */
    fun loadLocation(locationId: String) {
        currentLocationId = locationId
        val currentInfoId = weatherPreferences.findCurrentInfoId(locationId)
        if (currentInfoId != null) {
            currentLocation = LocationInfoCollection.getByIdOrThrow(currentInfoId)
        }
        val resolvedId = weatherPreferences.resolveId(locationId)
        savedLocation = LocationInfoCollection.getByIdOrThrow(checkNotNull(resolvedId))
    }

    fun isNightAt(
        time: Long,
        locationInfo: LocationInfo,
    ): Boolean {
        timeZoneHelper.setTime(time)
        return timeZoneHelper.calculate(locationInfo.getGeoInfo()).elevation < 0
    }

    /**
     * With apply false the change stays staged until applyChanges. Notification and flush run when
     * apply is true, even if no location is loaded.
     */
    fun onCurrentProviderSelected(
        providerId: String?,
        clearStation: Boolean,
        apply: Boolean,
    ) {
        Logger.info(LOG_TAG, "onCurrentProviderSelected: $providerId, apply=$apply")
        val locationInfo = currentLocation
        if (locationInfo != null) {
            locationInfo.setProviderId("current", providerId)
            if (clearStation) {
                locationInfo.setStationInfo(null)
            }
            if (apply) {
                locationInfo.apply()
            }
        }
        if (apply) {
            weatherPreferences.notifyRecentsChanged()
            weatherPreferences.flushPendingUpdate()
        }
    }

    fun onForecastProviderSelected(
        p: String?,
        apply: Boolean,
    ) {
        var p = p
        Logger.info(LOG_TAG, "onForecastProviderSelected: $p, apply=$apply")
        // An empty provider id is reported and treated as null, meaning no explicit provider.
        if ("" == p) {
            ErrorReporter.report(java.lang.IllegalStateException("WeatherSettingsController.onForecastProviderSelected(), providerId is empty string"))
            p = null
        }
        val locationInfo = currentLocation
        if (locationInfo != null) {
            locationInfo.setProviderId("forecast", p)
            if (apply) {
                locationInfo.apply()
            }
        }
        if (apply) {
            weatherPreferences.notifyRecentsChanged()
            weatherPreferences.flushPendingUpdate()
        }
    }

    /**
     * Commits the location when apply is true but sends no recents notification or flush.
     */
    fun onStationSelected(
        providerId: String?,
        station: WeatherStation?,
        apply: Boolean,
    ) {
        Logger.info(
            LOG_TAG,
            "onStationSelected: providerId=$providerId, st=$station, apply=$apply",
        )
        val locationInfo = currentLocation
        if (locationInfo != null) {
            locationInfo.setProviderId("current", providerId)
            locationInfo.setStationInfo(station)
            if (apply) {
                locationInfo.apply()
            }
        }
    }

    /**
     * Only stages the change. Clearing "current" also drops the station, since the station belongs
     * to the current provider.
     */
    fun clearProvider(request: String) {
        val info = currentLocation
        if (info != null) {
            info.setProviderId(request, null)
            if ("current" == request) {
                info.setStationInfo(null)
            }
        }
    }

    companion object {
        private const val LOG_TAG = "WeatherSettingsUtil"
    }
}
