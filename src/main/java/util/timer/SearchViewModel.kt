package util.timer

import android.os.Bundle
import app.banner.ItemFlags
import app.config.AppRegistry
import app.config2.Log2
import app.device2.MemoryFormatter
import app.i18n.Localization
import app.json2.JsonDownloadTask
import app.json2.JsonUtils
import app.location.LocationInfoCollection
import app.location.LocationInfoDownloadTask
import app.location.LocationPoint
import app.location.LocationManager
import app.location.LocationManager2
import app.request.IntentParams
import app.request.PermissionChecker
import app.request.PermissionType
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.event.Signal
import rs.lib.mp.event.fromLambda
import server.ServerConfig
import util.timer.LocationSearchModel.ViewState
import weather2.WeatherLoadController
import yo.lib.model.server.LocationServer
import yo.location.ui.mp.search.view.LocationItem

/**
 * View model of the location search screen. Empty text shows the home row and the recent
 * locations; text of at least 3 characters (or a short query the server accepts, like a zip code)
 * is searched on the location server. A selected row is handed back through resultEvent as the
 * location id (key), with strict set when the home was chosen.
 */
class SearchViewModel {

    /**
     * An ObservableValue whose value can also be replaced without telling the listeners, for the
     * cases where the view is updated through another stream.
     */
    class Value<T>(initial: T) : ObservableValue<T>(initial) {
        private var current: T = initial

        override fun getValue(): T = current

        override fun setValue(value: T) {
            current = value
            dispatch(value)
        }

        fun replaceQuietly(value: T) {
            current = value
        }
    }

    /**
     * A signal its hosts listen to with accept.
     */
    class Consumer<T> : Signal<T>() {
        fun accept(callback: (T?) -> Unit) {
            add(fromLambda<T> { callback(it) })
        }
    }

    // --- streams to the view ---
    /** Whether the keyboard is shown; sent when the view goes away, so the host can keep it. */
    val locationEnabledState = ObservableValue(false)
    /** The rows of the list; a new value redraws the whole list. */
    val suggestions = Value<MutableList<LocationItem>>(ArrayList())
    /** A row was put back at this position (-1: refresh all rows). */
    val searchCount = Signal<Int>()
    val scrollPosition = Signal<Int>()
    /** The row at this position left the list. */
    val selectionPosition = Signal<Int>()
    /** A row moved: [from, to]. */
    val moveRange = Signal<IntArray>()
    /** Two neighbouring rows swapped places: [from, to]. */
    val swapRange = Signal<IntArray>()
    val state = Value(ViewState.STATE_DEFAULT)
    /** The search found nothing; carries the message. */
    val noResults = Signal<String>()
    /** A list finished loading; the view returns to the default state and shows it. */
    val suggestionsLoaded = Signal<List<LocationItem>>()
    val errorMessage = Signal<String>()
    val hintMessage = Signal<String>()
    val resetAllEvent = Signal<Any?>()
    val showKeyboardEvent = Signal<Any?>()
    val hideKeyboardEvent = Signal<Any?>()
    /** Intents the host runs: [INTENT_LOCATION_SETTINGS], [INTENT_LOCATION_PROPERTIES]. */
    val intentEvent = Signal<IntentParams>()
    val permissionDenied = Signal<Any?>()
    /** Text to put into the editor. */
    val textSet = Signal<String>()
    /** The menu options of the row whose menu was opened (see [OPTION_CHANGE]...). */
    val itemsLoaded = Signal<List<Int>>()
    /** Requests for an activity result ([REQUEST_VOICE]). */
    val selectionEvent = Consumer<IntentParams>()
    /** The outcome: key is the chosen location id (empty when cancelled), strict when it is the home. */
    val resultEvent = Consumer<Options2>()

    private var itemClickListener: ((Int, LocationItem) -> Unit)? = null
    private var permissionChecker: PermissionChecker? = null
    private var initialHomeSearch = false
    private var pickerMode = false
    private var homeSearch = false
    private var keyboardEnabled = false
    private var query = ""
    private var searchTask: JsonDownloadTask? = null
    private var released = false
    private val infoTasks = HashMap<String, MutableList<() -> Unit>>()
    /** Loads the weather that the recent locations' rows show in their badges. */
    private val weatherLoader = WeatherLoadController()

    init {
        weatherLoader.loadQueue.add { id -> onWeatherLoaded(id) }
    }

    private val manager: LocationManager2
        get() = AppRegistry.billing

    fun setItemClickListener(listener: (Int, LocationItem) -> Unit) {
        itemClickListener = listener
    }

    fun setPermissionChecker(checker: PermissionChecker) {
        permissionChecker = checker
    }

    fun setInitialHomeSearch(value: Boolean) {
        initialHomeSearch = value
        if (value) {
            homeSearch = true
        }
    }

    fun setPickerMode(value: Boolean) {
        pickerMode = value
    }

    fun setLocationEnabled(value: Boolean) {
        keyboardEnabled = value
    }

    // --- state ---

    fun saveState(map: MutableMap<String, Any>) {
        map[KEY_QUERY] = query
        map[KEY_HOME_SEARCH] = homeSearch
    }

    fun restoreState(map: Map<String, *>) {
        query = map[KEY_QUERY] as? String ?: ""
        homeSearch = map[KEY_HOME_SEARCH] as? Boolean ?: homeSearch
    }

    fun loadData() {
        if (homeSearch) {
            state.value = ViewState.STATE_HOME_SEARCH
            suggestions.replaceQuietly(ArrayList())
        } else {
            showRecentItems()
        }
        if (query.isNotEmpty()) {
            // The editor reports the text back through onTextChanged, which runs the search.
            textSet.dispatch(query)
        }
    }

    fun onResume() {
        // Names of recent locations may have loaded meanwhile.
        if (!homeSearch && query.isEmpty() && state.value == ViewState.STATE_DEFAULT) {
            suggestions.value = createRecentItems()
        }
    }

    fun onOrientationChanged(orientation: Int) {
        if (keyboardEnabled) {
            showKeyboardEvent.dispatch()
        }
    }

    fun onOutsideTouch() {
        if (pickerMode) {
            cancelSearch()
            resultEvent.dispatch(Options2())
            return
        }
        keyboardEnabled = false
        hideKeyboardEvent.dispatch()
    }

    fun onViewDestroyed() {
        cancelSearch()
        locationEnabledState.value = keyboardEnabled
    }

    fun release() {
        released = true
        cancelSearch()
        weatherLoader.dispose()
        itemClickListener = null
        permissionChecker = null
        listOf(
            locationEnabledState, suggestions, searchCount, scrollPosition, selectionPosition, moveRange,
            swapRange, state, noResults, suggestionsLoaded, errorMessage, hintMessage, resetAllEvent,
            showKeyboardEvent, hideKeyboardEvent, intentEvent, permissionDenied, textSet, itemsLoaded,
            selectionEvent, resultEvent,
        ).forEach { it.removeAll() }
    }

    // --- editor ---

    fun onTextChanged(text: String) {
        if (text == query && searchTask != null) return
        query = text
        cancelSearch()
        if (text.isEmpty()) {
            showDefaultList()
            return
        }
        if (!isSearchable(text)) {
            hintMessage.dispatch(Localization.translate("Enter at least 3 characters"))
            return
        }
        startSearch(text)
    }

    fun onResetRequested() {
        query = ""
        cancelSearch()
        showDefaultList()
    }

    fun onRetryClicked() {
        if (isSearchable(query)) {
            startSearch(query)
        }
    }

    fun onVoiceClicked() {
        selectionEvent.dispatch(IntentParams(REQUEST_VOICE))
    }

    /**
     * Back leaves the home search opened from the menu; in the picker it closes with no location.
     */
    fun onBackClicked(): Boolean {
        if (homeSearch && !initialHomeSearch) {
            homeSearch = false
            query = ""
            cancelSearch()
            resetAllEvent.dispatch()
            showDefaultList()
            return true
        }
        if (pickerMode) {
            cancelSearch()
            resultEvent.dispatch(Options2())
            return true
        }
        return false
    }

    // --- current location ---

    fun onCurrentLocationClicked() {
        val checker = permissionChecker
        if (checker == null || !checker.hasPermission(PermissionType.LOCATION)) {
            permissionDenied.dispatch()
            return
        }
        val m = manager
        m.setFixedHomeId2(null)
        m.setAutoLocation(true)
        m.apply()
        onHomeChosen()
    }

    fun openSettings() {
        intentEvent.dispatch(IntentParams(INTENT_LOCATION_SETTINGS))
    }

    // --- rows ---

    fun onItemTapped(item: LocationItem) {
        select(item)
    }

    fun onItemSelected(item: ItemFlags) {
        if (item is LocationItem) {
            select(item)
        }
    }

    fun onItemRemoveRequested(item: ItemFlags) {
        val position = suggestions.value.indexOf(item)
        if (position < 0 || item !is LocationItem || !isDeletable(item)) return
        removeAt(position, item)
        selectionPosition.dispatch(position)
    }

    fun onItemMenuOpened(item: ItemFlags) {
        val options = ArrayList<Int>()
        if (item is LocationItem) {
            if (item.isMyLocation) {
                options.add(OPTION_CHANGE)
                if (manager.resolveHomeId() != null) {
                    options.add(OPTION_PROPERTIES)
                }
            } else if (isDeletable(item)) {
                options.add(OPTION_DELETE)
                options.add(OPTION_PROPERTIES)
                options.add(OPTION_SET_AS_HOME)
            }
        }
        itemsLoaded.dispatch(options)
    }

    fun onMenuItemSelected(option: Int, item: LocationItem) {
        when (option) {
            OPTION_CHANGE -> startHomeSearch()
            OPTION_DELETE -> {
                val position = suggestions.value.indexOf(item)
                if (position < 0) return
                removeAt(position, item)
                itemClickListener?.invoke(position, item)
            }
            OPTION_PROPERTIES -> {
                val id = if (item.isMyLocation) manager.resolveHomeId() else item.locationId
                if (id == null) return
                val extras = Bundle()
                extras.putString("extra_location_id", id)
                extras.putBoolean("extra_is_home", item.isMyLocation)
                intentEvent.dispatch(IntentParams(INTENT_LOCATION_PROPERTIES, extras))
            }
            OPTION_SET_AS_HOME -> {
                val m = manager
                m.setAutoLocation(false)
                m.setFixedHomeId2(item.locationId)
                m.apply()
                suggestions.value = createRecentItems()
            }
            else -> throw IllegalArgumentException("Unknown option $option")
        }
    }

    fun onItemDeleteUndo(position: Int, item: LocationItem) {
        val items = suggestions.value
        val index = position.coerceIn(0, items.size)
        items.add(index, item)
        // Puts the id back among the recents at the place it had.
        val m = manager
        val recents = ArrayList(m.recentLocations)
        val recentIndex = items.subList(0, index).count { it.isRecent }.coerceAtMost(recents.size)
        if (!recents.contains(item.locationId)) {
            recents.add(recentIndex, item.locationId)
            m.recentLocationMap[item.locationId] = LocationManager2.RecentLocation(item.isFavorite)
            m.recentLocations = recents
            m.apply()
        }
        searchCount.dispatch(index)
        scrollPosition.dispatch(index)
    }

    fun onItemSwipe(position: Int) {
        val items = suggestions.value
        if (position < 0 || position >= items.size) {
            searchCount.dispatch(-1)
            return
        }
        val item = items[position]
        if (!isDeletable(item)) {
            // The swiped row is drawn back in.
            searchCount.dispatch(position)
            return
        }
        removeAt(position, item)
        itemClickListener?.invoke(position, item)
    }

    fun onItemMove(from: Int, to: Int) {
        val items = suggestions.value
        if (from !in items.indices || to !in items.indices || from == to) return
        if (!isDeletable(items[from]) || !isDeletable(items[to])) return
        val item = items.removeAt(from)
        items.add(to, item)
        val m = manager
        m.recentLocations = ArrayList(items.filter { it.isRecent }.map { it.locationId })
        m.apply()
        if (Math.abs(from - to) == 1) {
            swapRange.dispatch(intArrayOf(from, to))
        } else {
            moveRange.dispatch(intArrayOf(from, to))
        }
    }

    // --- inner work ---

    private fun isDeletable(item: LocationItem): Boolean = item.isRecent && !item.isMyLocation

    private fun removeAt(position: Int, item: LocationItem) {
        suggestions.value.removeAt(position)
        val m = manager
        m.removeRecent(item.locationId)
        m.apply()
    }

    private fun select(item: LocationItem) {
        hideKeyboardEvent.dispatch()
        val id = item.locationId
        // A place found by the search, picked as the home or not, is handed on once its info is known.
        if (!item.isMyLocation && LocationInfoCollection.findById(id) == null) {
            loadInfo(id) { select(item) }
            return
        }
        if (homeSearch) {
            if (item.isMyLocation) {
                onCurrentLocationClicked()
                return
            }
            val m = manager
            m.setAutoLocation(false)
            m.setFixedHomeId2(id)
            m.apply()
            onHomeChosen()
            return
        }
        val isHome = item.isMyLocation
        if (!pickerMode) {
            // The picker's host keeps the recents itself.
            manager.switchLocation(if (isHome) LocationManager.HOME else id, true)
        }
        resultEvent.dispatch(Options2(if (isHome) LocationManager.HOME else id, isHome))
    }

    private fun onHomeChosen() {
        if (initialHomeSearch || pickerMode) {
            resultEvent.dispatch(Options2(LocationManager.HOME, true))
            return
        }
        homeSearch = false
        query = ""
        resetAllEvent.dispatch()
        showDefaultList()
    }

    private fun startHomeSearch() {
        homeSearch = true
        query = ""
        cancelSearch()
        resetAllEvent.dispatch()
        suggestions.replaceQuietly(ArrayList())
        state.value = ViewState.STATE_HOME_SEARCH
        keyboardEnabled = true
        showKeyboardEvent.dispatch()
    }

    private fun showDefaultList() {
        if (homeSearch) {
            state.value = ViewState.STATE_HOME_SEARCH
            suggestions.replaceQuietly(ArrayList())
            return
        }
        showRecentItems()
    }

    /**
     * The view shows this very list, so removing, restoring and moving a row change it in place.
     */
    private fun showRecentItems() {
        state.value = ViewState.STATE_DEFAULT
        suggestions.value = createRecentItems()
    }

    private fun createRecentItems(): MutableList<LocationItem> {
        val m = manager
        val result = ArrayList<LocationItem>()
        if (!pickerMode || m.resolveHomeId() != null) {
            val home = LocationItem(LocationManager.HOME)
            home.isMyLocation = true
            home.type = LocationItem.LocationType.MY_LOCATION
            home.actionsEnabled = true
            home.isInfoVisible = true
            val homeId = m.resolveHomeId()
            home.label = if (m.isAutoLocation) {
                Localization.translate("Current location")
            } else {
                Localization.translate("Home")
            }
            home.subtitle = homeId?.let { findName(it) }
            result.add(home)
        }
        val recentMap = m.recentLocationMap
        // Failed or outdated loads are dropped, so the rows below load them again.
        weatherLoader.resetFailedOrOutdatedResults()
        for (id in m.recentLocations) {
            val item = LocationItem(id)
            item.isRecent = true
            item.isFavorite = recentMap[id]?.isFavorite ?: false
            item.type = if (item.isFavorite) LocationItem.LocationType.FAVORITE else LocationItem.LocationType.RECENT
            val name = findName(id)
            item.label = name ?: id.also { loadInfo(it) }
            item.actionsEnabled = true
            item.isInfoVisible = true
            item.isDraggable = true
            if (name != null) bindWeather(item)
            result.add(item)
        }
        return result
    }

    /**
     * Shows the location's stored weather and, unless it is up to date, loads it with the badge's
     * spinner meanwhile.
     */
    private fun bindWeather(item: LocationItem) {
        val id = item.locationId
        val weather = weatherLoader.getWeather(id)
        if ((weather == null || !weather.isUpdated) && !weatherLoader.isLoading(id)) {
            weatherLoader.loadWeather(id)
        }
        item.weather = weather
        item.isWeatherLoading = weatherLoader.isLoading(id)
    }

    private fun onWeatherLoaded(id: String) {
        if (released) return
        val items = suggestions.value
        val item = items.firstOrNull { it.isRecent && it.locationId == id } ?: return
        item.weather = weatherLoader.getWeather(id)
        item.isWeatherLoading = false
        suggestions.value = items
    }

    private fun findName(id: String): String? {
        return try {
            LocationInfoCollection.findById(id)?.getName()
        } catch (e: Exception) {
            Log2.error(e)
            null
        }
    }

    /**
     * Downloads the info of a location that is not loaded yet, then runs [done]: by default the
     * recent rows are shown again, with its name.
     */
    private fun loadInfo(id: String, done: () -> Unit = ::onResume) {
        if (released) return
        val waiting = infoTasks[id]
        if (waiting != null) {
            if (done !in waiting) waiting.add(done)
            return
        }
        infoTasks[id] = mutableListOf(done)
        val point = LocationPoint(id)
        point.label = "locationSearch"
        val task = LocationInfoDownloadTask(point)
        task.onFinishSignal.add(fromLambda<rs.lib.mp.event.Event> {
            val callbacks = infoTasks.remove(id)
            if (!released && task.isSuccess) callbacks?.forEach { it() }
        })
        task.start()
    }

    private fun isSearchable(text: String): Boolean =
        text.length >= MIN_QUERY_LENGTH || MemoryFormatter.allowsShortQuery(text)

    private fun cancelSearch() {
        val task = searchTask ?: return
        searchTask = null
        if (!task.isFinished) {
            task.cancel()
        }
    }

    private fun startSearch(text: String) {
        if (released) return
        val url = LocationServer.composeLocationSearchUrl(
            ServerConfig.locationServerUrl,
            text,
            Localization.toLanguageCode(Localization.language),
            MAX_RESULTS,
            "app",
        )
        if (url == null) {
            errorMessage.dispatch(Localization.translate("Error"))
            return
        }
        Log2.log(LOG_TAG, "search: $text")
        state.value = ViewState.STATE_PROGRESS
        val task = JsonDownloadTask(url)
        searchTask = task
        task.onFinishSignal.add(fromLambda<rs.lib.mp.event.Event> {
            if (searchTask !== task) return@fromLambda
            searchTask = null
            onSearchFinish(task, text)
        })
        task.start()
    }

    private fun onSearchFinish(task: JsonDownloadTask, text: String) {
        if (task.isCancelled) return
        val error = task.error
        if (error != null) {
            state.replaceQuietly(ViewState.STATE_ERROR)
            errorMessage.dispatch(Localization.translate("Network error"))
            return
        }
        val array = task.array
        if (array == null || array.isEmpty()) {
            state.replaceQuietly(ViewState.STATE_NO_RESULTS)
            noResults.dispatch(Localization.format("Nothing was found for \"{0}\"", text))
            return
        }
        val items = ArrayList<LocationItem>()
        for (element in array) {
            val obj = element as? JsonObject ?: continue
            val id = JsonUtils.getString(obj, "geoname_id") ?: continue
            val item = LocationItem(id)
            item.label = JsonUtils.getString(obj, "value") ?: id
            item.isSuggestion = true
            items.add(item)
        }
        state.replaceQuietly(ViewState.STATE_DEFAULT)
        suggestions.replaceQuietly(items)
        suggestionsLoaded.dispatch(items)
    }

    companion object {
        private const val LOG_TAG = "SearchViewModel"
        private const val KEY_QUERY = "query"
        private const val KEY_HOME_SEARCH = "homeSearch"

        /** Shorter text is searched only when the server accepts it (see MemoryFormatter). */
        const val MIN_QUERY_LENGTH = 3
        const val MAX_RESULTS = 20

        const val OPTION_CHANGE = 0
        const val OPTION_DELETE = 1
        const val OPTION_PROPERTIES = 2
        const val OPTION_SET_AS_HOME = 3

        /** intentEvent: open the system location settings. */
        const val INTENT_LOCATION_SETTINGS = 11
        /** intentEvent: open the properties of the location in extras "extra_location_id" and "extra_is_home". */
        const val INTENT_LOCATION_PROPERTIES = 12
        /** selectionEvent: voice input, answered by an activity result under the same code. */
        const val REQUEST_VOICE = 13
    }
}
