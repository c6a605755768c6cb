package app.location2

import android.content.Context
import app.location3.AndroidLocationMonitor
import app.task.GeoLocation
import app.task.LocationService
import app.task.OwnedTask
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * The location monitor picked for every geo-location setting but "pure_android". Google's fused
 * location provider is not part of this build, so the fixes come from the platform location
 * manager (AndroidLocationMonitor), with the same accuracy and test-mode settings.
 */
class GoogleGeoLocationMonitor(val context: Context) : LocationService() {
    private val platform = AndroidLocationMonitor(context)

    private val fixListener = EventListener<GeoLocation> { location ->
        if (isMonitoring()) notifyLocation(location)
    }

    private val errorListener = EventListener<RsError> { error ->
        onError(error)
    }

    /**
     * Finds the last known fix through the platform monitor; the fix becomes this task's owner.
     */
    override fun createTask(): OwnedTask = object : OwnedTask() {
        override fun doStart() {
            applySettings()
            val task = platform.createLocationTask()
            if (task == null) {
                done()
                return
            }
            task.onFinishSignal.add(EventListener<Event> {
                if (isCancelled) return@EventListener
                val error = task.error
                if (error != null) {
                    errorFinish(error)
                    return@EventListener
                }
                setOwner(task.owner)
                done()
            })
            task.start()
        }
    }

    override fun onInit() {
        platform.locationChangeEvent.add(fixListener)
        platform.errorEvent.add(errorListener)
    }

    override fun onStart() {
        applySettings()
        platform.startMonitoring()
    }

    override fun onStop() {
        platform.stopMonitoring()
    }

    override fun onResume() {
        applySettings()
        if (platform.isMonitoring()) {
            platform.stopMonitoring()
            platform.startMonitoring()
        }
    }

    private fun applySettings() {
        platform.testMode = testMode
        platform.highAccuracy = highAccuracy
    }
}
