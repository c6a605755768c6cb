/*
 * Keeps one selected location in step between the main thread controller from Dispatcher and a
 * second thread controller. Selection and change listeners run on the main side, where they hold
 * mainInfo and subscribe to it or to the location manager. They then seal a snapshot and post a
 * task that copies it into currentInfo on the controller side. That side collects change flags in
 * a PendingUpdates object and fires them through changeEvent, while WeatherLoadManager reports
 * weather loads back through weatherDelta. Each getter first calls runPending on the controller
 * that writes its field.
 */
package app.location

import astro.AstroCalculator
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.config2.Task2
import device.DeviceSupport
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ValueEvent
import rs.lib.thread.ThreadController
import app.timeline.WeatherLoadFlags
import app.timeline.WeatherLoadManager

class LocationController(
    val locationManager: LocationManager,
    @JvmField
    val clientItem: String
) {
    /**
     * Same value as clientItem, exposed again as a Java field.
     */
    @JvmField
    val clientId: String = clientItem

    /**
     * The currently selected location ID.
     */
    private var selectedId: String? = null

    /**
     * [LocationInfo] associated with the current ID.
     */
    private var mainInfo: LocationInfo? = null

    /**
     * True if this location points to the home location and it is the current auto location.
     */
    private var homeSelected = false

    /**
     * Location ID of the last selection applied on the controller thread.
     */
    private var currentLocationId: String? = null

    /**
     * The ID that the selected ID resolves to.
     * @see .getResolvedId
     */
    private var resolvedId: String? = null

    /**
     * Snapshot of the location info that the selected ID resolves to.
     */
    private var currentInfo: LocationInfo? = null
    /**
     * infoLoaded and weatherReady are written only inside posted tasks or reset. infoLoaded takes
     * the home-selected result of the last selection, so it stays false for anything but an auto
     * home location.
     */
    private var infoLoaded = false
    private var weatherReady = false
    /**
     * Set by dispose. Posted tasks and listeners check it and return early, but a queued selection
     * still runs its callback.
     */
    private var disposed = false

    @JvmField
    val updater: WeatherLoadManager

    /**
     * Location name to be shown on UI.
     */
    private var locationInfoName: String? = null
    /**
     * Taken from Dispatcher in init, which throws if there is none. Its isRunning flag decides
     * whether a snapshot is copied before being handed to a task.
     */
    @get:JvmName("threadControllerValue")
    val threadController: ThreadController
    private var homeListening = false

    /**
     * True while this controller follows the home location ("#home"), whose place moves with the
     * device.
     */
    val isHomeListening: Boolean
        get() = homeListening

    /**
     * The current weather cache asks the location manager for the best weather of the home
     * location first (see LocationManager.requestBestWeather).
     */
    var useBestWeather = false
    /**
     * Created on demand by getPendingUpdates and set back to null by dispatchPending, so flags
     * raised between two dispatches travel together.
     */
    private var pendingUpdates: PendingUpdates? = null

    /**
     * Fires when any [PendingUpdates] flags are set.
     */
    @JvmField
    val changeEvent = EventDispatcher<Event>()

    /**
     * This handler deals with local events and is re-fired as [.changeEvent].
     */
    private val mainInfoDelta: EventListener<Event> =
        object : EventListener<Event> {
            // Seals either mainInfo itself or, when the thread controller is not running, a copy
            // of it. It then posts a task that copies this snapshot into currentInfo and raises
            // infoChanged. The delta goes to the updater directly on the calling side. Throws if
            // this fires while mainInfo is null.
            override fun onEvent(e: Event?) {
                Dispatcher.getMainThreadController().runPending()
                val delta = (e as DeltaEvent).delta as LocationInfoDelta?
                if (disposed) return
                val myMainInfo = mainInfo ?: throw IllegalStateException("myMainInfo is null")
                var info = myMainInfo
                if (!threadController.isRunning) {
                    info = myMainInfo.copy()
                }
                info.seal()
                threadController.addTask {
                    if (disposed) return@addTask
                    if (getCurrentInfo() != info) {
                        getCurrentInfo()?.copyFrom(info)
                    }
                    markInfoDirty()
                }
                updater.onLocationInfoDelta(delta)
            }
        }

    /**
     * Listens to the location manager while the home location is selected.
     */
    private val locationDelta: EventListener<Event> =
        object : EventListener<Event> {
            // Ignores items that report neither changed() nor flag. Otherwise it resolves
            // selectedId again, because the home id may now point to another info, and moves the
            // mainInfoDelta listener onto that info. The home, name and weather values are
            // computed here, so the posted task only writes them before dispatching homeChanged
            // together with allChanged.
            override fun onEvent(e: Event?) {
                Dispatcher.getMainThreadController().runPending()
                if (disposed) return
                val fullDelta = (e as ValueEvent).value as LandscapeItem
                if (!fullDelta.changed() && !fullDelta.flag) return
                val resolvedId =
                    locationManager.resolveId(selectedId) ?: throw IllegalStateException("Required value was null.")
                val info = LocationInfoCollection.getByIdOrThrow(resolvedId)
                if (getMainInfo() != info) {
                    val mainInfo = getMainInfo()
                    mainInfo?.onChange?.remove(mainInfoDelta)
                    info.onChange.add(mainInfoDelta)
                    this@LocationController.mainInfo = info
                }
                // Unlike selectLocationWithCallback, this does not also require
                // DeviceSupport.isLocationEnabled().
                val newHomeSelected = "#home" == selectedId && this@LocationController.locationManager.isAutoLocation
                homeSelected = newHomeSelected
                val newLocationName = this@LocationController.locationManager.homeProvider.getLocationName()
                val newWeatherReady = this@LocationController.locationManager.fixedHomeId == null

                val immutableInfo = if (!threadController.isRunning) info.copy() else info
                immutableInfo.seal()

                threadController.addTask {
                    if (disposed) return@addTask
                    this@LocationController.resolvedId = resolvedId
                    // A new object each time, so currentInfo never shares identity with mainInfo
                    // or the sealed snapshot.
                    val nextCurrentInfo = LocationInfo(Location())
                    nextCurrentInfo.copyFrom(immutableInfo)
                    currentInfo = nextCurrentInfo
                    infoLoaded = newHomeSelected
                    locationInfoName = newLocationName
                    weatherReady = newWeatherReady
                    getPendingUpdates().homeChanged = true
                    getPendingUpdates().allChanged = true
                    dispatchPending()
                }
                updater.refresh()
            }
        }

    /**
     * Handles weather load events of the updater.
     */
    private val weatherDelta: EventListener<Event> =
        object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                threadController.runPending()
                var delta = (e as ValueEvent).value as WeatherLoadFlags?
                // A second weather change before dispatch collapses into a full update
                if (getPendingUpdates().weatherChanged != null) {
                    delta = WeatherLoadFlags()
                    delta.all = true
                }
                getPendingUpdates().weatherChanged = delta
                dispatchPending()
            }
        }

    private fun markInfoDirty() {
        threadController.runPending()
        getPendingUpdates().infoChanged = true
        dispatchPending()
    }

    /**
     * checkNotNull rejects null with IllegalStateException, and require rejects an id whose part
     * after the first colon is empty with IllegalArgumentException. For example, "gn:" strips to
     * "" and fails, while "#home" has no colon and passes as it is.
     */
    private fun setSelectedId(id: String?) {
        checkNotNull(id)
        require(LocationIds2.requireIdPart(id) != "")
        selectedId = id
    }

    val isDisposed: Boolean
        get() {
            return disposed
        }

    val isInfoLoaded: Boolean
        get() {
            threadController.runPending()
            return infoLoaded
        }

    /**
     * Compares the raw id given to the last selection. For "#home" this matches selectedId,
     * because normalizeId leaves ids starting with "#" unchanged.
     */
    val isAtHomeLocation: Boolean
        get() {
            return "#home" == getCurrentLocationId()
        }

    val isHomeSelected: Boolean
        get() {
            Dispatcher.getMainThreadController().runPending()
            return homeSelected
        }

    @JvmName("isTimeBeforeSunEvent")
    fun isTimeBeforeSunEvent(t: Long): Boolean {
        threadController.runPending()
        val p = getCurrentInfo()
        if (p == null) {
            return false
        }
        val g = p.getGeoInfo() ?: return false
        sunMoonStateComputer.setTime(t)
        return sunMoonStateComputer.computeState(g).elevation < 0.0
    }

    val isWeatherReady: Boolean
        get() {
            threadController.runPending()
            return weatherReady
        }

    val sunMoonStateComputer by lazy { AstroCalculator() }

    /**
     * Resolves the selection with resolveCityId. If the home is selected and the info's resolved
     * landscape is "#global", the new id is stored on the home provider and the info keeps
     * "#global". Otherwise the info takes the id directly. Either branch returns without saving
     * when the value already equals landscapeId. After a change, the info is applied and the
     * manager is notified and flushed.
     */
    fun selectLandscape(landscapeId: String) {
        Dispatcher.getMainThreadController().runPending()
        val manager = this@LocationController.locationManager
        val resolvedId = manager.resolveCityId(selectedId) ?: throw IllegalStateException("Required value was null.")
        val info = LocationInfoCollection.getByIdOrThrow(resolvedId)
        if (isHomeSelected && "#global" == info.resolvedLandscapeId) {
            val homeProvider = manager.homeProvider
            if (homeProvider.getLandscapeId() == landscapeId) {
                return
            }
            info.setLandscapeId("#global")
            homeProvider.setLandscapeId(landscapeId)
        } else if (info.getLandscape() == landscapeId) {
            return
        } else {
            info.setLandscapeId(landscapeId)
        }
        info.apply()
        manager.notifyRecentsChanged()
        manager.flushPendingUpdate()
    }

    fun requireCurrentInfo(): LocationInfo {
        return getCurrentInfo() ?: throw IllegalStateException("Required value was null.")
    }

    /**
     * Marks the controller disposed and detaches the updater here. Removing the main-side
     * listeners is posted to the main thread controller, the side that registered them.
     */
    fun dispose() {
        threadController.runPending()
        disposed = true
        updater.onLoaded.remove(weatherDelta)
        updater.dispose()
        Dispatcher.getMainThreadController().addTask {
            val mainInfo = getMainInfo()
            mainInfo?.onChange?.remove(mainInfoDelta)
            if (homeListening) {
                this@LocationController.locationManager.onChange.remove(locationDelta)
            }
        }
    }

    /**
     * Clears pendingUpdates before dispatching, so a listener that raises new flags starts a fresh
     * object and does not alter the one being delivered. Does nothing when no object exists.
     */
    fun dispatchPending() {
        threadController.runPending()
        val pending: PendingUpdates = pendingUpdates ?: return
        pendingUpdates = null
        changeEvent.dispatch(ValueEvent(Event.changeType(), pending))
    }

    /**
     * A bare id such as "123" becomes "gn:123" before it is resolved. The main side moves the
     * mainInfoDelta listener to the new info and adds or removes the location manager listener
     * only when the need for it changes, so that listener is never registered twice. The posted
     * task runs the callback in every path: when disposed, when the id is already current, or
     * after dispatching allChanged and switchedChanged.
     */
    fun selectLocationWithCallback(
        locationId: String,
        callback: Task2,
    ) {
        Dispatcher.getMainThreadController().runPending()
        setSelectedId(LocationIds2.toGlobalId(locationId))
        val resolvedId = this@LocationController.locationManager.resolveId(selectedId)
            ?: throw RuntimeException("resolvedId is null")

        val info = LocationInfoCollection.findById(resolvedId)
        if (info == null) {
            ErrorReporter.addParam("resolvedId", resolvedId)
            throw IllegalStateException("LocationInfo is null")
        }
        val det: LocationInfo = info
        val newHomeSelected =
            "#home" == selectedId && this@LocationController.locationManager.isAutoLocation &&
                DeviceSupport.isLocationEnabled()
        homeSelected = newHomeSelected
        val newWeatherReady = this@LocationController.locationManager.fixedHomeId == null
        val newLocationName = this@LocationController.locationManager.homeProvider.getLocationName()
        // By now selectedId and homeSelected already hold the new selection, so a throw here
        // leaves them ahead of mainInfo and currentInfo.
        if (!det.hasServer()) {
            throw IllegalStateException("Location.select(), mainInfo is incomplete, id=$resolvedId, skipped")
        }
        val mainInfo = this@LocationController.mainInfo
        mainInfo?.onChange?.remove(mainInfoDelta)
        this@LocationController.mainInfo = det
        det.onChange.add(mainInfoDelta)
        val needHomeListener = "#home" == locationId
        if (homeListening != needHomeListener) {
            homeListening = needHomeListener
            if (needHomeListener) {
                this@LocationController.locationManager.onChange.add(locationDelta)
            } else {
                this@LocationController.locationManager.onChange.remove(locationDelta)
            }
        }
        val threadSafeInfo = if (!threadController.isRunning) info.copy() else info
        threadSafeInfo.seal()
        threadController.addTask {
            if (this@LocationController.isDisposed) {
                callback.run()
                return@addTask
            }
            if (getCurrentLocationId() == locationId) {
                callback.run()
                return@addTask
            }
            this@LocationController.currentLocationId = locationId
            this@LocationController.resolvedId = resolvedId
            // Attached only when there was no current info, and reset detaches it only when
            // current info existed, so it stays registered at most once.
            if (this@LocationController.getCurrentInfo() == null) {
                updater.onLoaded.add(weatherDelta)
            }
            val nextCurrent = LocationInfo(Location())
            nextCurrent.copyFrom(threadSafeInfo)
            this@LocationController.currentInfo = nextCurrent
            this@LocationController.infoLoaded = newHomeSelected
            this@LocationController.weatherReady = newWeatherReady
            this@LocationController.locationInfoName = newLocationName
            val nextPending = this@LocationController.getPendingUpdates()
            nextPending.allChanged = true
            nextPending.switchedChanged = true
            this@LocationController.dispatchPending()
            callback.run()
        }
        updater.refresh()
    }

    fun selectLocation(locationId: String) {
        selectLocationWithCallback(
            locationId,
            object : Task2 {
                override fun run() {
                }
            },
        )
    }

    /**
     * Clears only controller-side state; selectedId and mainInfo stay as they were. Because
     * currentLocationId becomes null, a later selection of the same id is not skipped as already
     * current.
     */
    fun reset() {
        threadController.runPending()
        val nextPending = getPendingUpdates()
        currentLocationId = null
        resolvedId = null
        if (getCurrentInfo() != null) {
            currentInfo = null
            updater.onLoaded.remove(weatherDelta)
        }
        infoLoaded = false
        weatherReady = false
        locationInfoName = null
        nextPending.allChanged = true
        nextPending.switchedChanged = true
        dispatchPending()
    }

    fun getCurrentInfoCopy(): LocationInfo? {
        val p = getCurrentInfo()
        return if (p == null) {
            null
        } else {
            p.cityOrSelf
        }
    }

    /**
     * Does not call runPending itself. Every caller here reaches it inside a posted task or after
     * its own runPending.
     */
    fun getPendingUpdates(): PendingUpdates {
        var pending = pendingUpdates
        if (pending == null) {
            pending = PendingUpdates()
            pendingUpdates = pending
        }
        return pending
    }

    fun getCurrentLocationId(): String? {
        threadController.runPending()
        return currentLocationId
    }

    fun getCurrentInfo(): LocationInfo? {
        threadController.runPending()
        return currentInfo
    }

    /**
     * The info of the current location; throws while there is none.
     */
    fun getLocation(): LocationInfo = checkNotNull(getCurrentInfo()) { "no current location" }

    fun getThreadController(): ThreadController {
        return threadController
    }

    fun getSelectedId(): String? {
        Dispatcher.getMainThreadController().runPending()
        return selectedId
    }

    fun getMainInfo(): LocationInfo? {
        Dispatcher.getMainThreadController().runPending()
        return mainInfo
    }

    fun getMainInfoId(): String? {
        Dispatcher.getMainThreadController().runPending()
        val mainInfo = getMainInfo()
        return mainInfo?.id
    }

    /**
     * Resolved location ID.
     *
     * When selected ID points to the current location (#home) its pointing location ID is not the same. Resolved one does.
     * @return resolved ID
     */
    @JvmName("getResolvedId")
    fun getResolvedId(): String? {
        threadController.runPending()
        return resolvedId
    }

    /**
     * The home's stored season override is used only once info is loaded. Otherwise the value
     * comes from currentInfo's seasonId, or null when there is none.
     */
    val displayName: String?
        get() {
            // With an auto home selection whose provider gave a name, loaded is true and that name
            // is returned. For other locations loaded is false, so the current info's season id is
            // returned instead.
            threadController.runPending()
            val loaded = isInfoLoaded
            if (loaded && locationInfoName != null) {
                return locationInfoName
            }
            return getCurrentInfo()?.getSeasonId()
        }

    /**
     * Runs after the property initializers above, so the listeners already exist when
     * WeatherLoadManager is built with this controller.
     */
    init {
        threadController = Dispatcher.getThreadController() ?: throw NullPointerException("threadController is null")
        updater = WeatherLoadManager(this)
    }
}
