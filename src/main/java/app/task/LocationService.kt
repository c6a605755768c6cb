package app.task

import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener

/**
 * A source of device location fixes (the platform's location manager, a fused provider...).
 *
 * While monitoring, the service sends every better fix through locationChangeEvent and problems
 * through errorEvent. createLocationTask() makes a one-off task that finds the last known fix;
 * its result (the task's owner) is sent like a monitored fix. Subclasses start and stop their
 * updates in onStart()/onStop() and restart them in onResume() when a setting changes.
 */
abstract class LocationService {

    val locationChangeEvent = EventDispatcher<GeoLocation>()

    val errorEvent = EventDispatcher<RsError>()

    /**
     * Every fix is delivered, however small the time or distance since the last one.
     */
    var testMode = false

    /**
     * Fine accuracy (GPS) instead of coarse; a change restarts running updates.
     */
    var highAccuracy = false
        set(value) {
            if (field == value) return
            field = value
            if (isMonitoring) onResume()
        }

    private var lastLocation: GeoLocation? = null

    private var isMonitoring = false

    private var isInitialized = false

    private var isDisposed = false

    protected abstract fun createTask(): OwnedTask

    protected abstract fun onInit()

    protected abstract fun onStart()

    protected abstract fun onStop()

    protected abstract fun onResume()

    fun isHighAccuracy(): Boolean = highAccuracy

    /**
     * The last fix sent, null before the first one.
     */
    fun lastLocation(): GeoLocation? = lastLocation

    fun isMonitoring(): Boolean = isMonitoring

    /**
     * A task that finds the last known fix and sends it; null while location is disabled.
     */
    fun createLocationTask(): OwnedTask? {
        if (disabled) return null
        ensureInit()
        val task = createTask()
        task.onFinishSignal.add(EventListener<Event> {
            val location = task.owner
            if (task.isSuccess && location != null && !isDisposed) notifyLocation(location)
        })
        return task
    }

    fun startMonitoring() {
        if (isMonitoring || disabled) return
        ensureInit()
        isMonitoring = true
        onStart()
    }

    /**
     * Stops the updates for now; startMonitoring() starts them again.
     */
    fun pauseMonitoring() {
        if (!isMonitoring) return
        isMonitoring = false
        onStop()
    }

    fun stopMonitoring() {
        if (!isMonitoring) return
        isMonitoring = false
        onStop()
    }

    fun stopUpdates() {
        stopMonitoring()
    }

    fun dispose() {
        stopMonitoring()
        isDisposed = true
        locationChangeEvent.clear2()
        errorEvent.clear2()
    }

    protected fun notifyLocation(location: GeoLocation) {
        lastLocation = location
        locationChangeEvent.dispatch(location)
    }

    protected fun onError(error: RsError) {
        errorEvent.dispatch(error)
    }

    private fun ensureInit() {
        if (isInitialized) return
        isInitialized = true
        onInit()
    }

    companion object {
        /**
         * Turns location off for the whole app (debug); no task is made and monitoring does not
         * start.
         */
        @JvmField
        var disabled = false
    }
}
