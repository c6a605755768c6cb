/*
 * Tracks the device position for the home location provider. A location service feeds position
 * fixes and errors in through two listeners. locationChange compares each fix against a 500 metre
 * threshold to decide whether the location manager's observer should download new location info.
 * updateLocation stores the downloaded info, saves the home provider, dispatches the change event
 * and finishes waiting LocationRequestTasks. Monitoring on the service is wanted while
 * monitoringRequestCount is above zero or any request task is registered, and updateMonitoring
 * re-evaluates this. setLocationService must run before any member that reads locationService_.
 */
package app.location

import app.config2.Log2
import app.datetime.TimeUtils
import app.math.AppUtil
import app.task.GeoLocation
import app.task.LocationService
import app.task.OwnedTask
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener

class GeoLocationMonitor(
    private val locationManager: LocationManager2
) {
    companion object {
        @JvmField
        var debug = false

        /**
         * When overrideLocation is true, needDownloadLocationInfo measures distance to
         * overrideLatitude/overrideLongitude instead of to the fix it is given.
         */
        @JvmField
        var overrideLocation: Boolean = false
        @JvmField
        var overrideLatitude: Double = 0.0
        @JvmField
        var overrideLongitude: Double = 0.0
    }

    private var started = false

    private var locationService: LocationService? = null
    private var androidTask: OwnedTask? = null
    /**
     * Counts startMonitoring calls not yet matched by decrementMonitoring; it cannot go below zero
     * because decrementMonitoring throws at zero.
     */
    private var monitoringRequestCount = 0

    /**
     * Last info given to updateLocation or restored from the home provider; tasks receive it as a
     * ready answer.
     */
    var currentLocationInfo: LocationInfo? = null
        private set

    private val changeSignal = EventDispatcher<Event>()

    /**
     * updateLocation moves a reused id to the end and drops the oldest entry beyond 50, so the
     * list runs from oldest to newest.
     */
    val locationIds = ArrayList<String>()

    /**
     * Task list of location request tasks.
     */
    private val locationRequestTasks = ArrayList<LocationRequestTask>()

    /**
     * Non-null view of the service; throws NullPointerException until setLocationService has run.
     */
    val locationService_: LocationService
        get() {
            val lo = locationService
            if (lo == null) throw NullPointerException("locationService is not assigned yet")
            return lo
        }

    /**
     * Only one one-shot request may run at a time. Its finish clears the slot and re-evaluates
     * monitoring. createLocationTask may return null, and then nothing starts and androidTask
     * stays null.
     */
    private fun startAndroidLocationRequest() {
        if (androidTask != null) throw IllegalStateException("androidLocationRequestTask is already running")
        val t = locationService_.createLocationTask()
        androidTask = t
        if (t != null) {
            t.onFinishSignal.addOnce(object : EventListener<Event> {
                override fun onEvent(e: Event?) {
                    androidTask = null
                    updateMonitoring()
                }
            })
            t.start()
        }
    }

    /**
     * Returns true when the first point is NaN or lies more than 500 metres from the second.
     * Example: a NaN home latitude forces a download, points 300 m apart give false, and points
     * 800 m apart give true.
     */
    private fun needDownloadLocationInfo(latitude: Double, longitude: Double, lastGeoLocation: GeoLocation): Boolean {
        var needDownload = true

        var latitude2 = lastGeoLocation.latitude
        var longitude2 = lastGeoLocation.longitude
        if (overrideLocation) {
            latitude2 = overrideLatitude
            longitude2 = overrideLongitude
        }

        if (latitude.isNaN() || longitude.isNaN()) {
            // no current geo location info
            needDownload = true
        } else {
            val distance = AppUtil.distanceMeters(latitude, longitude, latitude2, longitude2)

            // if distance between current location info and the new location is > 500 meters then download new location info
            needDownload = distance > 500
            if (GeoLocationMonitor.debug && !LocationService.disabled) {
                Log2.log(
                    "GoogleGeoLocationMonitor.needDownloadLocationInfo(), needDownload=" + needDownload +
                            "\ndistance between location and last lastGeoLocation is " + distance + " meters"
                )
            }
        }
        return needDownload
    }

    /**
     * Forwards each fix to locationChange; checkNotNull throws if the service dispatches null.
     */
    private val geoLocationListener = object : EventListener<GeoLocation> {
        override fun onEvent(location: GeoLocation?) {
            locationChange(checkNotNull(location))
        }
    }

    /**
     * Every service error is passed to all registered tasks as a failed result.
     */
    private val errorListener = object : EventListener<RsError> {
        override fun onEvent(e: RsError?) {
            notifyTasksError(e as RsError)
        }
    }

    /**
     * Within 500 m of the home provider's coordinates, only the update time is refreshed and any
     * pending download is cleared, and the tasks get currentLocationInfo. Farther away, a pending
     * download for a point within 500 m of the new fix is kept and nothing else happens. Otherwise
     * the observer is pointed at the new fix, and the tasks wait for updateLocation.
     */
    private fun locationChange(location: GeoLocation) {
        if (debug) Log2.log(
            "GeoLocationMonitor.locationChange(), " + location.latitude + "," + location.longitude +
                    ", accuracy=" + location.accuracy
        )
        val home = locationManager.getHomeProvider()
        // Declared var because it is recomputed against the pending location when a download is
        // already pending.
        var needDownload = needDownloadLocationInfo(home.getLatitude(), home.getLongitude(), location)
        if (needDownload) {
            Log2.log(
                "Significant location-change, " +
                        location.latitude + "," + location.longitude +
                        ", accuracy=" + location.accuracy + ", distance=" +
                        AppUtil.distanceMeters(home.getLatitude(), home.getLongitude(), location.latitude, location.longitude)
            )
        }

        val pendingDownloader = checkNotNull(locationManager.getObserver())
        val isPending = pendingDownloader.isEnabled()
        if (!needDownload) {
            home.setUpdateTime(TimeUtils.nowMillis())
            if (isPending) {
                pendingDownloader.clear()
            }
        } else {
            if (isPending) {
                val pendingLocation = pendingDownloader.getLocation()
                if (pendingLocation == null) {
                    // An enabled observer must hold a location; this keeps that invariant loud
                    // instead of comparing against null.
                    throw IllegalStateException("pendingLocation is null, but isPending, downloader=" + pendingDownloader)
                }
                needDownload = needDownloadLocationInfo(pendingLocation.latitude, pendingLocation.longitude, location)
                if (debug) {
                    Log2.log(
                        "pending.needDownload=" + needDownload + ", pendingLocation.getLatitude()=" +
                                pendingLocation.latitude + ", pendingLocation.getLongitude()=" +
                                pendingLocation.longitude
                    )
                }
                if (!needDownload) return
                pendingDownloader.clear()
            }
        }

        if (needDownload) {
            pendingDownloader.setLocation(location, false)
        } else {
            // Iterates a copy because onLocationResult finishes the task, and finishing calls
            // removeTask, which mutates locationRequestTasks.
            val copy = ArrayList<LocationRequestTask>()
            copy.addAll(locationRequestTasks)
            for (i in 0 until copy.size) {
                val o = copy[i]
                o.onLocationResult(currentLocationInfo, null)
            }
        }
    }

    private fun notifyTasksError(e: RsError) {
        // Snapshot for the same reason: each failed task removes itself while the loop runs.
        val copy = locationRequestTasks.toTypedArray<LocationRequestTask>()
        for (t in copy) {
            t.onLocationResult(null, e)
        }
    }


    private fun updateMonitoring() {
        // Example: a count of 0 with no tasks gives false and pauses the service, while a count of
        // 1 or a single task gives true and starts it. The early return skips the call when the
        // service is already in the wanted state.
        val needMonitoring = !(monitoringRequestCount == 0 && locationRequestTasks.size == 0)
        if (debug) Log2.log("GeoLocationMonitor.updateMonitoring(), needMonitoring=$needMonitoring")
        if (locationService_.isMonitoring() == needMonitoring) return
        if (!needMonitoring) {
            locationService_.pauseMonitoring()
        } else {
            locationService_.startMonitoring()
        }
    }

    fun getChangeEvent() = changeSignal

    /**
     * Requires info.id to exist in LocationInfoCollection and throws otherwise. By then
     * currentLocationInfo and locationIds are already updated.
     */
    fun updateLocation(latitude: Double, longitude: Double, altitude: Double, accuracy: Float, info: LocationInfo) {
        val locationId = info.id

        val i = locationIds.indexOf(locationId)
        if (i != -1) locationIds.removeAt(i)
        locationIds.add(locationId)
        // Example: an id already at index 3 is moved to the end, and a 51st distinct id pushes out
        // the entry at index 0.
        if (locationIds.size > 50) locationIds.removeAt(0)

        currentLocationInfo = info

        if (debug) {
            Log2.log("id=" + locationId + ", name=" + info.fullName)
        }

        val lo = LocationInfoCollection.findById(locationId)
        if (lo == null) {
            throw RuntimeException("LocationInfo is null for locationId=$locationId")
        }
        val home = locationManager.getHomeProvider()
        home.setLocation(latitude, longitude)
        home.setAltitude(altitude)
        home.setAccuracy(accuracy)

        // define whether locationId changed
        val normalizedLastPersistedLocationId =
            LocationIds2.normalizeIdOrNull(locationManager.resolveProviderId(locationId))
        // The stored id is normalized both raw and resolved to a provider id. The resolved form
        // decides a place change, and the raw form decides whether to rewrite the id.
        val normalizedFromId = LocationIds2.normalizeIdOrNull(home.getLocationId())
        val normalizedFromPlaceId =
            LocationIds2.normalizeIdOrNull(locationManager.resolveProviderId(home.getLocationId()))
        // When the resolved place changes, the old place is added to recents only if its last two
        // update times are more than two hours apart. For example, 3 h apart adds it and 1 h apart
        // does not. The change time is stamped in both cases.
        if (normalizedFromPlaceId != normalizedLastPersistedLocationId) {
            // ensure previous location
            if (normalizedFromPlaceId != null && !TimeUtils.isUnset(home.getPreviousUpdateTime())) {
                // previous location exists
                if (!TimeUtils.isUnset(home.getUpdateTime()) && home.getUpdateTime() - home.getPreviousUpdateTime() > 7200000L) {
                    // more than 2 hours
                    locationManager.addRecent(normalizedFromPlaceId)
                }
            }

            // update columnChangeTime
            home.setChangeTime(TimeUtils.nowMillis())
        }
        // Compares the normalized stored id with the raw new id, so a differing format alone also
        // causes a rewrite.
        if (normalizedFromId != locationId) {
            home.setLocationId(locationId)
        }
        // The update time is set last so that one save persists all the setters above.
        home.setUpdateTime(TimeUtils.nowMillis())
        home.save()

        // Change listeners hear about the new location before any waiting task is finished.
        changeSignal.dispatch(null)

        // This walks a snapshot array, so a task may remove itself during onLocationResult.
        val copy = locationRequestTasks.toTypedArray<LocationRequestTask>()
        for (t in copy) {
            t.onLocationResult(info, null)
        }
    }

    /**
     * Accepts null or an unregistered task; the list stays unchanged, but monitoring is still
     * re-evaluated.
     */
    fun removeTask(task: LocationRequestTask?) {
        locationRequestTasks.remove(task)
        updateMonitoring()
    }

    /**
     * When started, the new task is answered at once from currentLocationInfo unless a download is
     * pending, and monitoring is not re-evaluated. Otherwise monitoring is switched on for the
     * task.
     */
    fun addTask(task: LocationRequestTask) {
        locationRequestTasks.add(task)
        if (started) {
            val pendingDownloader = checkNotNull(locationManager.getObserver())
            if (currentLocationInfo != null && !pendingDownloader.isEnabled()) {
                task.onLocationResult(currentLocationInfo, null)
            }
            return
        }
        updateMonitoring()
    }

    fun stopLocationUpdates() {
        locationService_.stopUpdates()
    }

    /**
     * Must pair with an earlier startMonitoring call; an unmatched call throws instead of
     * underflowing.
     */
    fun decrementMonitoring() {
        if (monitoringRequestCount == 0) throw IllegalStateException("monitoringRequestCount is 0")
        monitoringRequestCount--
        updateMonitoring()
    }

    fun stopMonitoring() {
        locationService_.stopMonitoring()
    }

    /**
     * The screen that follows the device went to the background: the monitoring it asked for in
     * resume() ends.
     */
    fun pause() {
        decrementMonitoring()
    }

    /**
     * The screen that follows the device came to the front: the device's position is monitored
     * until pause().
     */
    fun resume() {
        startMonitoring()
    }

    /**
     * Launches a one-shot request only if the service is not monitoring and none is running. When
     * that request finishes, updateMonitoring starts continuous monitoring while the count stays
     * above zero.
     */
    fun startMonitoring() {
        monitoringRequestCount++
        if (locationService_.isMonitoring()) return
        if (androidTask != null) return
        startAndroidLocationRequest()
    }

    /**
     * Passing the same instance does nothing. A different one causes both listeners to be detached
     * from the old service, which is disposed before the new one is wired.
     */
    fun setLocationService(service: LocationService) {
        if (locationService == service) return
        locationService?.let {
            it.locationChangeEvent.remove(geoLocationListener)
            it.errorEvent.remove(errorListener)
            it.dispose()
        }
        locationService = service
        service.locationChangeEvent.add2(geoLocationListener)
        service.errorEvent.add2(errorListener)
    }

    /**
     * Restores state from the saved home id; it does nothing when no id is stored.
     */
    fun restoreLocationInfo() {
        val locationId = locationManager.getHomeProvider().getLocationId()
        if (locationId != null) {
            currentLocationInfo = LocationInfoCollection.findById(locationId)
            locationIds.add(locationId)
        }
    }
}
