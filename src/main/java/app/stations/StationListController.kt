/*
 * Builds the list of stations for one stored location and loads current weather for each row. The
 * location id, coordinates and night flag come from the Bundle. The current station comes from the
 * location record, and nearby stations come from a JSON download. Outcomes are reported through
 * stateListener, and check-state changes through itemListener. Weather requests are tracked in
 * pendingWeatherTasks, and results are cached in weatherByStation. onDone fires whenever the
 * pending set drains. loadStationsAsync has to fill the stations before requestWeather results can
 * be applied, because applyWeather looks rows up in the stations list.
 */
package app.stations

import android.os.Bundle
import app.json.JsonConverter
import app.datetime.DateFormatUtils
import app.datetime.TimeUtils
import app.json2.JsonDownloadTask
import app.json2.JsonUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import app.location.LocationInfo
import app.location.LocationInfoCollection
import app.location.WeatherStation
import app.config2.ErrorReporter
import app.config2.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.task2.TaskEvent
import app.device2.Assertions
import weather.CurrentWeather
import weather.WeatherDownloadTask
import weather.WeatherFormatter
import weather.WeatherRequest
import yo.lib.gl.ui.weather.WeatherIcon
import yo.lib.gl.ui.weather.WeatherIconPicker

class StationListController(private val arguments: Bundle) {
    /**
     * The current station download. A finished task that is cancelled and no longer this one is
     * dropped, so a superseded load cannot overwrite the list.
     */
    private var loadTask: JsonDownloadTask? = null
    private var reloadPending = false
    /**
     * init always moves the selection from null to a String, so this is true from then on and
     * every later assignment re-runs the uncheck/check pass.
     */
    private var selectionChanged = false
    var onDone: (() -> Unit)? = null
    var itemListener: ((LocationListItem) -> Unit)? = null
    var stateListener: ((LoadState) -> Unit)? = null

    private var deferLoads = false

    var stations: MutableList<StationListItem> = ArrayList()
        private set

    private val weatherState = CurrentWeather()
    private val iconPicker = WeatherIconPicker()
    /**
     * Keyed by item id, with "" for the current station. An entry exists only while its request is
     * in flight.
     */
    private val pendingWeatherTasks: MutableMap<String, WeatherDownloadTask> = HashMap()
    /**
     * Holds a result for every weather response handled, including ones with no weather object, so
     * requestWeather does not ask for that row again. It is emptied by loadStationsAsync.
     */
    private var weatherByStation: MutableMap<String, WeatherData> = LinkedHashMap()


    /**
     * NaN when the argument is absent, which makes loadStationsAsync skip the download.
     */
    private val latitudeArg: Double
        get() = this.arguments.getDouble(EXTRA_LATITUDE, Double.NaN)

    private val locationId: String
        get() = checkNotNull(this.arguments.getString(EXTRA_LOCATION_ID))

    /**
     * Resolved from the collection on every access rather than cached.
     */
    private val stationRecord: LocationInfo
        get() = LocationInfoCollection.getByIdOrThrow(this.locationId)

    private val longitudeArg: Double
        get() = this.arguments.getDouble(EXTRA_LONGITUDE, Double.NaN)

    private val isNightArg: Boolean
        get() = this.arguments.getBoolean(EXTRA_IS_NIGHT, false)

    /**
     * Unchecks every checked row, then checks the row whose id equals the new value, notifying
     * itemListener for each. For example, moving from "A" to "B" gives two callbacks, and a value
     * matching no row just leaves all rows unchecked. The field is assigned last, so listeners
     * still read the old id.
     */
    var selectedStationId: String? = null
        set(value) {
            if (value != field) {
                selectionChanged = true
            }

            if (selectionChanged) {
                stations
                    .filter { it.isChecked }
                    .forEach {
                        it.isChecked = false
                        itemListener?.invoke(it)
                    }

                stations.find { it.itemId == value }?.let {
                    it.isChecked = true
                    itemListener?.invoke(it)
                }
            }
            field = value
        }

    /**
     * Handles the end of the station download. On an error or a missing "station" element, only
     * the current station is listed and ERROR is reported. Otherwise the downloaded stations are
     * merged after the current station and SUCCESS is reported.
     */
    private val stationsLoadListener: EventListener<Event> = EventListener<Event> { e ->
        Log2.info("StationListController", "onStationsLoadFinish")
        val event = e as TaskEvent
        val task = event.task as JsonDownloadTask
        if (task.isCancelled && task !== this.loadTask) {
            task.onFinishSignal.remove(this.stationsLoadListener)
            return@EventListener
        }
        val error = task.error
        // When a reload is pending, the result is ignored and loadStationsFromArguments runs
        // instead.
        if (reloadPending) {
            loadStationsFromArguments()
            return@EventListener
        }

        // The list is reset before any outcome, so an error leaves only the current station row.
        stations = ArrayList()
        if (error != null) {
            Log2.info("StationListController", "onLoadFinish(), error..." + error.details)
            event.consume()
            addCurrentStation(stations)
            stateListener?.invoke(LoadState.ERROR)
            return@EventListener
        }

        this.loadTask?.onFinishSignal?.remove(this.stationsLoadListener)
        this.loadTask = null
        // A cancelled task that is still the current one ends here without any state callback.
        if (task.isCancelled) {
            return@EventListener
        }

        val data = checkNotNull(task.element)
        val json = JsonConverter.toJsonObject(data)
        val stationSet = HashSet<String>()
        val stationElement = JsonUtils.getByPath(json, "station")
        // "station" may be an array or a single object. A single object is wrapped into a
        // one-element array.
        val jsonArray: JsonArray =
            (stationElement as? JsonArray) ?: (stationElement?.let { JsonArray(listOf(JsonConverter.toJsonObject(it))) }) ?: run {
                addCurrentStation(stations)
                stateListener?.invoke(LoadState.ERROR)
                return@EventListener
            }

        val newStations = ArrayList<StationListItem>()
        // The current station goes first. applyWeather falls back to the first row when no station
        // matches.
        addCurrentStation(newStations)

        val currentStationId = this.selectedStationId
        val currentItem = newStations.firstOrNull { it.itemId == currentStationId }
        val currentStationMatchedStationItem = currentItem?.station

        for (i in 0 until jsonArray.size) {
            val element = jsonArray[i] as JsonObject

            val id = JsonUtils.getString(element, "id") ?: ""
            // Duplicates are skipped by id. Entries without an id share "", so only the first of
            // them is kept.
            if (id in stationSet) continue
            stationSet.add(id)

            val station = StationFactory.StationFactoryInstance.createItem(element)
            val weatherStation = WeatherStation.parse(element)
            if (weatherStation == null) {
                continue
            }

            // A downloaded entry for the current station's WeatherStation replaces the station
            // object on that row instead of adding a second row.
            if (currentItem != null && currentStationMatchedStationItem != null) {
                if (currentStationMatchedStationItem.getId() == weatherStation.getId()) {
                    currentItem.station = weatherStation
                    continue
                }
            }

            station.station = weatherStation
            newStations.add(station)
        }

        if (currentStationId == "") {
            stations.firstOrNull { it.itemId == "" }?.let { it.isChecked = true }
        }
        // The list was emptied above, so after this it holds exactly the rows of newStations.
        stations.addAll(newStations)
        Log2.info("StationListController", "onStationsLoadFinish: stations ${newStations.size}")
        stateListener?.invoke(LoadState.SUCCESS)
    }

    /**
     * Ignores finishes whose station id has no pending entry. A failed request stores nothing in
     * weatherByStation, so the row can be requested again, but it still counts towards onDone.
     */
    private val weatherLoadListener = EventListener<Event> { e ->
        val event = e as TaskEvent
        val task = event.task as WeatherDownloadTask
        val request = task.request
        val stationId = request.stationId?:""

        if (!pendingWeatherTasks.containsKey(stationId)) {
            return@EventListener
        }
        pendingWeatherTasks.remove(stationId)

        if (!task.isSuccess) {
            notifyIfAllWeatherLoaded()
            return@EventListener
        }

        val data = checkNotNull(task.element)
        val json = JsonConverter.toJsonObject(data)
        val weatherJson = JsonUtils.getObject(json, "weather")
        applyWeather(request.cacheKey, request.stationId ?: "", weatherJson)
        notifyIfAllWeatherLoaded()
    }

    init {
        // Uses the stored station id, or "" when the location has none.
        this.selectedStationId = this.stationRecord.getStationInfo()?.getId() ?: ""
        Log2.info("StationListController", "init: selectedStationId=" + this.selectedStationId)
    }

    private fun startLoad() {
        val url = StationFactory.StationFactoryInstance.buildUrl(this.latitudeArg, this.longitudeArg)
        val task = JsonDownloadTask(url)
        task.forceReload = true
        // The listener is attached and PROGRESS is reported before start.
        task.onFinishSignal.add(stationsLoadListener)
        stateListener?.invoke(LoadState.PROGRESS)
        task.start()
        loadTask = task
    }

    /**
     * weatherState is shared and overwritten on every call. A row counts as stale when the update
     * is older than one hour. For example, a value 90 minutes old gives diff 5,400,000 ms and
     * seconds 5400, and isStale becomes true.
     */
    private fun applyWeather(cacheKey: String?, stationId: String, weatherJson: JsonObject?) {
        // Falls back to the first item, the current station, when there is no cache key or no
        // station matches. Nothing is applied if the list is empty.
        var item = stations.firstOrNull() ?: return
        if (!cacheKey.isNullOrEmpty()) {
            val matchedStation = stations.firstOrNull { it.station != null && it.station?.getId() == stationId }
            if (matchedStation != null) {
                item = matchedStation
            }
        }

        val data = WeatherData()
        data.description = null
        data.icon = WeatherIcon.UNSUPPORTED

        weatherJson?.let {
            weatherState.applyJson(it)
            data.description = WeatherFormatter.formatWeatherTemperature(weatherState, false)
            data.icon = iconPicker.pickForDayTime(weatherState, isNightArg)

            val ts = weatherState.updateTime.value
            // A zero update time is reported as an error, and the row's update text and staleness
            // are left unchanged.
            if (ts == 0L) {
                ErrorReporter.report(IllegalStateException("StationsListActivity, updateTime is null"))
            } else {
                val diff = TimeUtils.now() - ts
                val seconds = diff / 1000L
                item.updateText = DateFormatUtils.formatTimeAgo(seconds)
                item.isStale = diff > 60 * 60 * 1000L
            }
        }

        item.weather = data
        // Stored even when weatherJson is null, with the UNSUPPORTED icon and no description.
        weatherByStation[item.itemId] = data
        Log2.debug("StationListController", "onWeatherLoaded: " + item + ", success=" + (weatherJson != null))
    }

    /**
     * Adds the current station as a checked row. The provider falls back to "metar". The summary
     * is empty when the name equals the display id. Personal stations are not marked as selected.
     */
    private fun addCurrentStation(list: MutableList<StationListItem>) {
        if (this.selectedStationId == null) return
        val station = this.stationRecord.getStationInfo() ?: return

        var providerId = this.stationRecord.getProviderId("current")
        if (providerId == null) {
            providerId = "metar"
        }

        val name = station.getName()
        val displayName = station.getDisplayId()
        val summary = if (name == displayName) "" else displayName

        val item = StationListItem(station.getId()?:"", name?:"", providerId, station)
        item.summary = summary
        item.isChecked = true
        item.isSelected = !station.isPersonal()
        item.distanceKm = station.getDistance()
        list.add(item)
    }

    /**
     * Produces items id-1 through id-10. The loop breaks after the tenth, and SUCCESS is reported.
     * It throws if an empty JSON object does not parse into a station.
     */
    private fun loadStationsFromArguments() {
        val stationsList = ArrayList<StationListItem>()
        var index = 1
        while (true) {
            val id = "id-$index"
            val name = "name-$index"
            val providerId = "provider-$index"

            val station = WeatherStation.parse(JsonObject(emptyMap())) ?: throw IllegalStateException("Required value was null.")
            val item = StationListItem(id, name, providerId, station)
            item.summary = "summary-$index"
            stationsList.add(item)
            if (++index > 10) break
        }
        stateListener?.invoke(LoadState.SUCCESS)
    }

    private fun loadWeather(item: StationListItem) {
        Log2.debug("StationListController", "loadWeather: item=" + item)
        // The current station is requested without a station id but tracked under the key "".
        val stationId = if (Assertions.isEqual(item.itemId, "")) null else item.itemId
        val key = stationId ?: ""
        // At most one request is in flight per row.
        if (pendingWeatherTasks.containsKey(key)) return
        val request = WeatherRequest(this.locationId, "current", item.providerId)
        request.clientItem = "stationsList"
        request.refreshing = true
        if (!stationId.isNullOrEmpty()) {
            request.stationId = stationId
        }

        val task = WeatherDownloadTask(request)
        task.onFinishSignal.add(weatherLoadListener)
        pendingWeatherTasks[key] = task
        task.start()
    }

    /**
     * May fire several times, once each time the last in-flight request finishes.
     */
    private fun notifyIfAllWeatherLoaded() {
        if (pendingWeatherTasks.isEmpty()) {
            onDone?.invoke()
        }
    }

    fun clearCallbacks() {
        this.stateListener = null
        this.itemListener = null
        this.onDone = null
    }

    /**
     * Skips rows that already have weather or a request in flight. While deferLoads is set, a new
     * request starts only when nothing is cached or pending.
     */
    fun requestWeather(item: StationListItem) {
        if (weatherByStation.containsKey(item.itemId)) return
        if (pendingWeatherTasks.containsKey(item.itemId)) return
        if (deferLoads && (weatherByStation.isNotEmpty() || pendingWeatherTasks.isNotEmpty())) {
            return
        }
        loadWeather(item)
    }

    fun loadStationsAsync() {
        Log2.info("StationListController","loadStationsAsync")
        // Cancels the previous download. Its late finish is then dropped by stationsLoadListener.
        loadTask?.cancel()
        stations = ArrayList()
        weatherByStation.clear()

        // Without both coordinates there is no download: only the current station is listed, and
        // SUCCESS is reported.
        if (latitudeArg.isNaN() || longitudeArg.isNaN()) {
            Log2.info("StationListController", "loadStationsAsync: invalid lat and lan")
            addCurrentStation(stations)
            stateListener?.invoke(LoadState.SUCCESS)
            return
        }

        startLoad()
    }

    companion object {
        /**
         * Bundle keys read by the argument getters above.
         */
        @JvmField
        val EXTRA_LOCATION_ID = "extraLocationId"
        @JvmField
        val EXTRA_LATITUDE = "extraLatitudeId"
        @JvmField
        val EXTRA_LONGITUDE = "extraLongitudeId"
        @JvmField
        val EXTRA_IS_NIGHT = "extraIsNight"
    }
}
