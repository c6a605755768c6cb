/*
 * Backs a map screen of weather stations near a location and the current weather of the station
 * picked on it. Arguments from createArgs must be passed to setArguments first, because the
 * coordinates and location id are read from them. fetchStations downloads the station list, and
 * loadStations parses it into stationsResult. selectStation and clearSelection track the selected
 * id and report it through the registered callbacks. requestWeather loads that station's current
 * weather into weatherResult. onStationClick holds back isAeris stations until the trial state
 * allows them, and checkLicenseChange resolves that pending station later.
 */
package app.stations

import android.os.Bundle
import androidx.lifecycle.ViewModel
import astro.AstroCalculator
import app.config.AppRegistry
import app.config.TrialState
import app.datetime.TimeUtils
import app.i18n.Localization
import app.json2.JsonDownloadTask
import app.json2.JsonUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import app.location.LocationInfo
import app.location.LocationInfoCollection
import app.location.LocationManager2
import app.location.WeatherStation
import app.config2.Log2
import app.map2.MapPoint
import app.request.AsyncResult
import rs.lib.mp.event.Event
import rs.lib.mp.event.ListenerFactory
import rs.lib.mp.event.ObservableValue
import rs.lib.task2.TaskEvent
import app.json.JsonConverter
import server.ServerConfig
import weather.CurrentWeather
import weather.WeatherDownloadTask
import weather.WeatherFormatter
import weather.WeatherRequest
import yo.lib.gl.ui.weather.WeatherIcon
import yo.lib.gl.ui.weather.WeatherIconPicker

class StationsMapViewModel : ViewModel() {
    /**
     * Null until requestWeather runs for a selected station; then loading, an error with no
     * message, or the weather shown for that station.
     */
    private val weatherResult = ObservableValue<AsyncResult<WeatherData>?>(null)
    /**
     * Null before fetchStations; then loading, followed by either the parsed list or an error
     * carrying the translated "Error" text.
     */
    @JvmField val stationsResult = ObservableValue<AsyncResult<List<StationListItem>>?>(null)
    private var weatherCallback: ((item: MapPoint) -> Unit)? = null
    private var licenseCallback: ((hasStationSelection: Boolean) -> Unit)? = null
    private var navigateCallback: ((args: Bundle) -> Unit)? = null
    private var stationSelectedCallback: ((station: StationListItem, selected: Boolean) -> Unit)? = null
    private var upgradeCallback: (() -> Unit)? = null
    /**
     * Only an id; getSelectedStation resolves it against the current stationsResult list, so it
     * yields nothing while the list is not loaded.
     */
    private var selectedStationId: String? = null
    /**
     * Must be set through setArguments before coordinates or the location id are read, otherwise
     * accessing it throws.
     */
    private lateinit var args: Bundle
    /**
     * One reused instance, overwritten by applyJson for every weather response handled in
     * createWeatherItem.
     */
    private val weatherData = CurrentWeather()
    private val iconPicker = WeatherIconPicker()
    /**
     * Mutable calculator: isNightAt sets its time before each calculation, so the time and the
     * calculation must stay paired in one call.
     */
    private val timeZoneHelper = AstroCalculator()
    /**
     * Non-null while a weather download is running; requestWeather will not start a second one
     * while it is set.
     */
    private var loadTask: WeatherDownloadTask? = null
    private var stationsTask: JsonDownloadTask? = null
    private val weatherCache = HashMap<String, WeatherData>()
    /**
     * One listener instance added to every weather task; it assumes the event is a TaskEvent
     * carrying a WeatherDownloadTask.
     */
    private val taskFinishListener =
        ListenerFactory.fromLambda<Event> { e ->
            val task = (e as TaskEvent).getTask() as WeatherDownloadTask
            this.handleLoadTaskFinish(task)
        }
    /**
     * Last trial state seen by checkLicenseChange, compared with the current one to detect a
     * license change.
     */
    private var wasUnlimited = false
    /**
     * Set when onStationClick blocks an isAeris station, so the station can be opened after an
     * upgrade.
     */
    private var pendingStationId: String? = null

    /**
     * Looked up again on every access, using the location id from the arguments.
     */
    private val locationInfo: LocationInfo
        get() = LocationInfoCollection.getByIdOrThrow(getLocationId())

    /**
     * Null when the list has no successful data, when nothing is selected, or when the selected id
     * is not in the list.
     */
    fun getSelectedStation(): StationListItem? {
        val stations = getStationsResult().value?.data ?: return null

        val id = selectedStationId ?: return null

        return stations.find { it.itemId == id }
    }

    /**
     * Acts only when the license became unlimited: it finds the pending station in the loaded list
     * and navigates to it. A missing list, station or navigate callback ends the call silently,
     * and false does nothing.
     */
    private fun onLicenseUpdated(value: Boolean) {
        Log2.info("StationsMapViewModel", "onLicenseUpdated: nowUnlimited=$value")

        val nowUnlimited = value
        if (nowUnlimited) {
            val stations = getStationsResult().value?.data ?: return

            val station =
                stations.find {
                    it.itemId == this.pendingStationId
                } ?: return

            val navigateCallback = getNavigateCallback() ?: return
            navigateCallback(buildArgs(station.itemId))
            return
        }
    }

    fun closeSelection() {
        clearSelection()
    }

    fun fetchStations() {
        val url = buildStationsUrl(getLatitude(), getLongitude())
        val task = JsonDownloadTask(url)
        task.forceReload = true
        task.onFinishSignal.add(ListenerFactory.fromLambda<Event> {
            loadStations()
        })
        // Observers see loading as soon as the request is issued, and loadStations replaces it
        // with success or error when the task finishes.
        getStationsResult().value = AsyncResult.loading()
        task.start()
        stationsTask = task
    }

    /**
     * Runs on task finish and turns the download into stationsResult; a failed task yields the
     * translated error.
     */
    private fun loadStations() {
        val task = stationsTask ?: return
        if (!task.isSuccess()) {
            stationsResult.value =
                AsyncResult.error(
                    Localization.translate(
                        "Error",
                    ),
                )
            return
        }
        val json = JsonConverter.toJsonObject(checkNotNull(task.element))
        // The "station" node is used as is when it is an array, wrapped into a one-element array
        // when it is a single object, and reported as an error when absent.
        val node = JsonUtils.getByPath(json, "station")
        // a single station may come as an object instead of an array
        val stations =
            when (node) {
                is JsonArray -> node
                null -> null
                else -> JsonArray(listOf(JsonConverter.toJsonObject(node)))
            }
        if (stations == null) {
            stationsResult.value =
                AsyncResult.error(
                    Localization.translate(
                        "Error",
                    ),
                )
            return
        }
        val parsed = mutableListOf<StationListItem>()

        // Duplicate ids are skipped and the first occurrence wins; stations without an id all
        // share "", so only the first of those is kept. Example: ids A, B, A give A, B.
        val ids = mutableSetOf<String>()
        for (element in stations) {
            val station = element as JsonObject
            val id = JsonUtils.getString(station, "id") ?: ""
            if (ids.contains(id)) {
                continue
            }
            ids.add(id)

            val item = parseStation(station)
            // An item is kept only when WeatherStation.parse succeeds, so the list can be shorter
            // than the JSON array.
            val geoStation = WeatherStation.parse(station)
            if (geoStation != null) {
                item.station = geoStation
                parsed.add(item)
            }
        }
        stationsResult.value = AsyncResult.success(parsed)
        // Cleared only after a successful parse; the error paths leave the finished task
        // referenced.
        stationsTask = null
    }

    /**
     * Does nothing without a selection. A cached result is published directly. If another download
     * is already running, only loading is shown, and that running task's finish fills
     * weatherResult.
     */
    fun requestWeather() {
        val item = getSelectedStation() ?: return
        val stationId = item.itemId
        val cached = weatherCache[stationId]
        if (cached == null) {
            if (loadTask == null) {
                loadWeather(item)
            } else {
                getWeatherResult().value = AsyncResult.loading()
            }
        } else {
            getWeatherResult().value = AsyncResult.success(cached)
        }
    }

    /**
     * Listeners are removed before cancelling so the cancelled task cannot reach
     * handleLoadTaskFinish. Clearing loadTask lets the next requestWeather start a fresh download.
     */
    fun cancelLoad() {
        val task = loadTask ?: return
        task.onFinishSignal.removeAll()
        task.cancel()
        loadTask = null
    }

    private fun loadWeather(item: StationListItem) {
        Log2.debug("StationsMapViewModel", "loadWeather: item=$item")
        val stationId = item.itemId
        val providerId = item.providerId
        // Asks for "current" weather of the location from the station's provider, pinned to this
        // station id and marked as refreshing.
        val request = WeatherRequest(getLocationId(), "current", providerId)
        request.clientItem = "stationsList"
        request.refreshing = true
        request.stationId = stationId
        val task = WeatherDownloadTask(request)
        task.onFinishSignal.add(taskFinishListener)
        loadTask = task
        task.start()
    }

    private fun handleLoadTaskFinish(task: WeatherDownloadTask) {
        Log2.info("StationsMapViewModel", "handleLoadTaskFinish: ${task.request.stationId}")
        // A null loadTask means the load was cancelled, so a late finish is ignored.
        if (loadTask == null) return
        loadTask = null
        if (!task.isSuccess()) {
            weatherResult.value = AsyncResult.error(null)
            return
        }
        // The "weather" object may be missing; createWeatherItem then returns an item with no
        // badge and the UNSUPPORTED icon.
        val responseJson = JsonUtils.getObject(JsonConverter.toJsonObject(checkNotNull(task.element)), "weather")
        val item = createWeatherItem(responseJson)
        weatherResult.value = AsyncResult.success(item)
    }

    fun setArguments(args: Bundle) {
        this.args = args
    }

    fun setWeatherCallback(callback: ((item: MapPoint) -> Unit)?) {
        this.weatherCallback = callback
    }

    fun setLicenseCallback(callback: ((hasStationSelection: Boolean) -> Unit)?) {
        this.licenseCallback = callback
    }

    /**
     * Returns true when the back press was consumed to clear a station selection, and false when
     * nothing was selected.
     */
    fun onBackPressed(): Boolean {
        if (getSelectedStation() == null) {
            return false
        }
        clearSelection()
        return true
    }

    private fun getLatitude(): Double = args.getDouble("extra_lat")

    private fun getLongitude(): Double = args.getDouble("extra_long")

    /**
     * Starts from the empty defaults and fills the badge and icon only when content exists. The
     * icon uses the day or night variant according to isNightAtLocation at the current time.
     */
    private fun createWeatherItem(content: JsonObject?): WeatherData {
        val item = WeatherData()
        item.textBadge = null
        item.icon = WeatherIcon.UNSUPPORTED

        if (content != null) {
            weatherData.applyJson(content)
            item.textBadge = WeatherFormatter.formatWeatherTemperature(weatherData, false)
            item.icon = iconPicker.pickForDayTime(weatherData, isNightAtLocation())

            // A zero update time is only logged; the item is still returned.
            if (weatherData.updateTime.value == 0L) {
                Log2.warn("StationsListActivity, updateTime is null")
            }
        }
        return item
    }

    /**
     * Callbacks fire before the id is cleared: first the station is reported as deselected, then
     * the license callback gets false.
     */
    private fun clearSelection() {
        val selected = getSelectedStation() ?: return
        val cb = getStationSelectedCallback()
        cb?.invoke(selected, false)
        getLicenseCallback()?.invoke(false)
        setSelectedStationId(null)
    }

    fun setNavigateCallback(callback: ((args: Bundle) -> Unit)?) {
        this.navigateCallback = callback
    }

    private fun getSettings(): TrialState =
        AppRegistry.trialState

    fun setUpgradeCallback(callback: (() -> Unit)?) {
        this.upgradeCallback = callback
    }

    /**
     * An isAeris station while isFreeOnStore is false triggers the upgrade flow instead of
     * navigation. Any other station navigates with just its id.
     */
    fun onStationClick(station: StationListItem) {
        val settings = getSettings()
        if (station.isAeris && !settings.isFreeOnStore()) {
            // remember the station, checkLicenseChange() opens it once the license has changed
            this.pendingStationId = station.itemId
            this.upgradeCallback?.invoke()
            return
        }

        navigateCallback?.invoke(buildArgs(station.itemId))
    }

    /**
     * Opens the pending station only if one exists and the trial state differs from wasUnlimited.
     * The pending id is cleared in every case, so a blocked station is tried at most once.
     * Example: wasUnlimited false, pending "X", now unlimited gives onLicenseUpdated(true), which
     * navigates to X.
     */
    fun checkLicenseChange() {
        val settings = getSettings()
        val nowUnlimited = settings.isFreeOnStore()
        if (this.pendingStationId != null && nowUnlimited != this.wasUnlimited) {
            onLicenseUpdated(nowUnlimited)
        } else {
            this.wasUnlimited = getSettings().isFreeOnStore()
        }
        this.pendingStationId = null
    }

    fun selectStation(stationId: String) {
        Log2.info("StationsMapViewModel", "onStationClick: $stationId")

        // Returns silently before the list has loaded, but throws IllegalStateException when the
        // id is missing from a loaded list.
        val stations = stationsResult.value?.data ?: return

        val selected =
            stations.find {
                it.itemId == stationId
            } ?: error("Required value was null.")

        // The previous station is reported as deselected before the new one is reported as
        // selected. Selecting the same station again therefore sends false and then true for it.
        val previousStationId = this.selectedStationId
        if (previousStationId != null) {
            val previous =
                stations.find {
                    it.itemId == previousStationId
                }
            if (previous != null) {
                getStationSelectedCallback()?.invoke(previous, false)
            }
        }

        this.selectedStationId = stationId
        this.stationSelectedCallback?.invoke(selected, true)
        this.licenseCallback?.invoke(true)
    }

    fun setStationSelectedCallback(callback: ((station: StationListItem, selected: Boolean) -> Unit)?) {
        this.stationSelectedCallback = callback
    }

    /**
     * Changes the id without invoking any callback.
     */
    fun setSelectedStationId(stationId: String?) {
        this.selectedStationId = stationId
    }

    fun getLicenseCallback(): ((hasStationSelection: Boolean) -> Unit)? = licenseCallback

    fun getNavigateCallback(): ((args: Bundle) -> Unit)? = navigateCallback

    fun getStationSelectedCallback(): ((station: StationListItem, selected: Boolean) -> Unit)? = stationSelectedCallback

    fun getWeatherResult(): ObservableValue<AsyncResult<WeatherData>?> = weatherResult

    fun getStationsResult(): ObservableValue<AsyncResult<List<StationListItem>>?> = stationsResult

    //region Helper functions

    fun isNightAtLocation(): Boolean {
        val locationInfo = this.locationInfo
        val now = TimeUtils.now()
        return isNightAt(now, locationInfo)
    }

    /**
     * Reports night when the elevation computed for the location's geo info at the given time is
     * negative.
     */
    fun isNightAt(
        time: Long,
        locationInfo: LocationInfo,
    ): Boolean {
        timeZoneHelper.setTime(time)
        val result = timeZoneHelper.calculate(locationInfo.getGeoInfo())
        return result.elevation < 0
    }

    /**
     * Returns the location id passed in the arguments.
     */
    private fun getLocationId(): String = args.getString("location_id") ?: throw Error("Location id null")

    /**
     * Navigation arguments carry only "station_id"; the cityId parameter holds a station id.
     */
    private fun buildArgs(cityId: String): Bundle {
        val args = Bundle()
        args.putString("station_id", cityId)
        return args
    }

    /**
     * Releases the UI lambdas so the cleared ViewModel no longer references them.
     */
    override fun onCleared() {
        licenseCallback = null
        stationSelectedCallback = null
        upgradeCallback = null
        navigateCallback = null
    }

    //endregion

    //region Companion

    companion object {
        /**
         * Keys must match the ones getLatitude, getLongitude and getLocationId read.
         */
        fun createArgs(
            latitude: Double,
            longitude: Double,
            locationId: String,
        ): Bundle {
            val args = Bundle()
            args.putDouble("extra_lat", latitude)
            args.putDouble("extra_long", longitude)
            args.putString("location_id", locationId)
            return args
        }

        /**
         * The query starts with the fixed request, coordinate and output parts and the client id,
         * then appends every ServerConfig parameter. A null value produces a bare key. Example:
         * a→1, b→null give "&a=1&b".
         */
        fun buildStationsUrl(
            latitude: Double,
            longitude: Double,
        ): String {
            val serverConfig = ServerConfig.instance
            return buildString {
                append(serverConfig.indexUrl)
                append("?request=station_list")

                append("&lat=${LocationManager2.formatCoordinate(latitude)}")
                append("&lon=${LocationManager2.formatCoordinate(longitude)}")

                append("&output=json&format=2")

                append("&cid=")
                append(serverConfig.clientId)

                val params = ServerConfig.params
                val keys = params.getKeys()
                for (key in keys) {
                    val value = params.get(key)
                    if (value != null) {
                        append("&").append(key).append("=").append(value)
                    } else {
                        append("&").append(key)
                    }
                }
            }
        }

        /**
         * Missing strings become "", and the provider defaults to "metar". Types "pws" and "madis"
         * count as personal and are created unselected. text is set only when the normalized name
         * differs from the normalized id, while label always holds the normalized id.
         */
        fun parseStation(node: JsonObject): StationListItem {
            val id = JsonUtils.getString(node, "id") ?: ""
            val name = JsonUtils.getString(node, "name") ?: ""
            val type = JsonUtils.getString(node, "type") ?: ""
            val distanceKm = JsonUtils.getFloat(node, "distance")
            val providerId = JsonUtils.getString(node, "provider")
            val personal = type == "pws" || type == "madis"
            val latitude = JsonUtils.getDouble(node, "latitude")
            val longitude = JsonUtils.getDouble(node, "longitude")

            val normName = WeatherStation.normalizeName(name)
            val item = StationListItem(id, normName, providerId ?: "metar", null)
            val normalizedId = WeatherStation.normalizeId(id)
            if (normName != normalizedId) {
                item.text = normalizedId
            }
            item.label = normalizedId
            item.isSelected = !personal
            item.distanceKm = distanceKm
            item.latitude = latitude
            item.longitude = longitude
            return item
        }
    }

    //endregion
}
