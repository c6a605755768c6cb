/*
 * Runs device geolocation and IP-based location detection side by side, then decides which result
 * to apply and which fragment the hosting activity shows. start() must be called once to launch
 * detection. After that, the fragments report user actions through onExplanationNext,
 * onConfirmationOk, onConfirmationNo and onBackPressed, and permission results arrive through
 * onGeoLocationPermissionResult. A successful geolocation is applied directly; without one, the
 * user is asked to confirm the IP location. Every finishing path sets finished and dispatches
 * finishSignal.
 */
package location.onboarding

import android.Manifest
import android.os.Build
import androidx.fragment.app.Fragment
import core.AppContext
import app.config2.Log2
import app.device2.Assertions
import app.alarms.DeviceUtils
import device.PermissionUtil
import app.config2.Dispatcher
import app.core.HostController
import app.location.LocationInfo
import app.location.LocationInfoCollection
import app.location.LocationInfoDownloadTask
import app.location.LocationRequestTask
import permissions.LocationPermissions
import permissions.PermissionResultListener
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.task2.Task2
import rs.lib.mp.event.Signal
import base.BaseFragment
import settings.SettingsBaseActivity
import app.math.AppUtil
import yo.activity.MainActivity

class LocationOnboardingController(private val activity: SettingsBaseActivity<Fragment>) {
    /**
     * Set only by a successful geolocation task; when it is non-null, the IP fallback is skipped.
     */
    private var location: LocationInfo? = null
    /**
     * Filled either from the repository's stored IP location in start() or by the IP detection
     * task.
     */
    private var ipLocation: LocationInfo? = null
    private var geoTask: LocationRequestTask? = null
    private var ipTask: Task2? = null
    private var started: Boolean = false
    private var finished: Boolean = false
    /**
     * Prevents a second permission prompt, for example when Next and back are both pressed; it is
     * cleared when the result callback fires.
     */
    private var permissionRequested: Boolean = false
    /**
     * True once geolocation can no longer produce a result: location is disabled, permission was
     * denied, or the geo task finished. The IP handlers wait for this flag before acting on an IP
     * result.
     */
    private var geoFinished: Boolean = false
    private val locationRepository =  HostController.getInstance().getModel().getLocationManager()
    val finishSignal = Signal<Boolean>()
    private val context = AppContext.Instance.get().getContext()

    private fun startGeoLocationDetection() {
        Log2.log(LOG_TAG_START, "startGeoLocationDetection")
        Assertions.assertNull(geoTask, "GeoTask allready initialized")
        val monitor = locationRepository.getGeoLocationMonitor()
        monitor.stopMonitoring()
        val task = LocationRequestTask(monitor)
        task.useCachedLocation = true
        // A cached fix is accepted, and the request is bounded at 5000 ms.
        task.timeoutMillis = 5000
        task.onFinishSignal.add(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                onGeoLocationTaskFinished(task)
                monitor.stopLocationUpdates()
            }
        })
        geoTask = task
        Dispatcher.getMain().post({ task.start() })
    }

    private fun startIpLocationDetection() {
        Log2.log(LOG_TAG_START, "startIpLocationDetection")
        val task = locationRepository.startIpLocationDetect()
        task.onFinishSignal.add(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                if (!isStarted()) {
                    // start() has not completed yet, so handle the result later on the main thread
                    Dispatcher.getMain().post({ onIpLocationTaskFinished(task) })
                } else {
                    onIpLocationTaskFinished(task)
                }
            }
        })

        this.ipTask = task
    }

    private fun cancelGeoLocationTask() {
        val task = geoTask
        if (task == null) return
        Log2.log(LOG_TAG_START, "cancelGeoLocationTask")
        task.cancel()
        // Listeners are removed so no later finish event reaches onGeoLocationTaskFinished, which
        // also ignores cancelled tasks.
        task.onFinishSignal.removeAll()
        geoTask = null
    }

    private fun continueWithIpLocation() {
        Log2.log(LOG_TAG_START, "continueWithIpLocation")
        cancelGeoLocationTask()
        // Example: geolocation failed while IP detection is still running. ipLocation is null and
        // ipTask is unfinished, so LoadingFragment shows. The IP handler later calls this method
        // again through fallBackToIpLocation.
        if (ipLocation != null) {
            showConfirmationFragment()
        } else {
            // With no IP task and no IP location there is nothing to show or wait for, so no
            // screen change happens.
            val ipTask = this.ipTask ?: return
            if (ipTask.isFinished) {
                finishOnboarding()
            } else {
                showLoadingFragment()
            }
        }
    }

    private fun finishOnboarding() {
        finished = true
        finishSignal.dispatch()
    }

    private fun finishIfNoGeoLocation() {
        if (!geoFinished) {
            return
        }
        if (location == null) {
            finishOnboarding()
        }
    }

    private fun hasLocationPermission(): Boolean {
        // Below API 23, permissions are granted at install time.
        if (Build.VERSION.SDK_INT < 23) {
            return true
        }
        return PermissionUtil.isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun onGeoLocationPermissionDenied() {
        Log2.log(LOG_TAG_START, "onGeoLocationPermissionDenied")
        geoFinished = true
        continueWithIpLocation()
    }

    private fun onGeoLocationTaskFinished(task: LocationRequestTask) {
        this.geoTask = null
        geoFinished = true
        Log2.log(LOG_TAG_START, "onGeoLocationTaskFinished: cancelled=" + task.isCancelled + ", success=" + task.isSuccess)
        if (task.isCancelled) {
            // Cancellation only comes from continueWithIpLocation or stop, and both handle the
            // next step themselves.
            return
        }
        if (!task.isSuccess) {
            continueWithIpLocation()
            return
        }
        val location = task.locationInfo ?: throw NullPointerException("locationInfo is null")
        this.location = location
        Log2.log(LOG_TAG_START, "onGeoLocationTaskFinished: locationId=" + location.id)
        locationRepository.applyDetectedLocation(location)
        locationRepository.flushPendingUpdate()
        finishOnboarding()
    }

    private fun onIpLocationTaskFinished(task: LocationInfoDownloadTask) {
        Log2.log(LOG_TAG_START, "onIpLocationTaskFinished: cancelled=" + task.isCancelled + ", success=" + task.isSuccess)
        if (task.isCancelled) {
            return
        }
        // A successful task that carries no location is handled like a failure.
        if (task.isSuccess && task.getLocation() != null) {
            val location = task.getLocation() ?: return
            this.ipLocation = location
            Log2.logFormat(LOG_TAG_START, "onIpLocationDetected: %s", location.id)

            fallBackToIpLocation()
        } else {
            finishIfNoGeoLocation()
        }
    }

    private fun fallBackToIpLocation() {
        // An IP result that arrives while geolocation is still pending is only stored; if
        // geolocation later fails, continueWithIpLocation uses it.
        if (!geoFinished) {
            return
        }
        if (this.location == null) {
            continueWithIpLocation()
        }
    }

    private fun requestLocationPermission() {
        val activity = activity as MainActivity
        val permissionUi = activity.getPermissions()
        val permissions = LocationPermissions.get()
        permissionUi.requestPermissionsWithCallback(22, permissions, object : PermissionResultListener {
            override fun onResult(grantResults: IntArray?) {
                permissionRequested = false
                // A null or empty result array leaves the flow where it is; only the first grant
                // result counts.
                if (grantResults == null || grantResults.size == 0) return

                onGeoLocationPermissionResult(grantResults[0])
            }
        })
    }

    private fun showLoadingFragment() {
        showFragment(LoadingFragment())
    }

    private fun showConfirmationFragment() {
        showFragment(ConfirmationFragment())
    }

    private fun showFragment(fragment: BaseFragment) {
        Log2.log(LOG_TAG_START, "showOnboardingFragment: " + fragment.getName())
        activity.replaceFragment(fragment)
    }

    fun start() {
        Log2.log(LOG_TAG_START, "start")
        Assertions.assertFalse(started, "Already started")
        AppUtil.flushQueue()
        val isLocationEnabled = DeviceUtils.isLocationEnabled(context)
        // With location services off, geolocation is marked finished at once, so an IP result can
        // be acted on without waiting.
        if (isLocationEnabled) {
            val hasPermission = hasLocationPermission()
            // Without permission, no geo task starts here; one starts after the user grants access
            // through onGeoLocationPermissionResult.
            if (hasPermission) {
                locationRepository.setAutoLocation(true)
                startGeoLocationDetection()
            }
        } else {
            geoFinished = true
        }
        val holder = locationRepository.getIpLocationInfo()
        if (holder == null) {
            startIpLocationDetection()
        } else {
            // A stored IP location skips network detection, and its id must resolve in
            // LocationInfoCollection or getByIdOrThrow throws.
            ipLocation = LocationInfoCollection.getByIdOrThrow(checkNotNull(holder.locationId))
        }
        // started is set last, and IP results that arrive before this point are reposted to the
        // main thread by the listener in startIpLocationDetection.
        started = true
    }

    fun stop() {
        finishSignal.clear()
        ipTask?.let {
            it.cancel()
            it.onFinishSignal.removeAll()
        }
        cancelGeoLocationTask()
    }

    fun createCurrentFragment(): Fragment {
        // Below API 23 there is no runtime prompt to explain, so the flow begins on the loading
        // screen.
        if (Build.VERSION.SDK_INT < 23) {
            return LoadingFragment()
        }
        return ExplanationFragment()
    }

    fun getIpLocation(): LocationInfo? = ipLocation

    fun isFinished(): Boolean = finished

    fun isStarted(): Boolean = started

    /**
     * Handles the back button while onboarding is in progress.
     * Returns true if the event was consumed.
     */
    fun onBackPressed(): Boolean {
        if (!started || finished) {
            return false
        }
        // The cast throws if the current fragment is not a BaseFragment. Any other BaseFragment
        // falls through the when, and the event is still reported as consumed.
        val current = activity.getCurrentFragment() as BaseFragment
        Log2.log(LOG_TAG_START, "onBackPressed: " + current.getName())
        when (current) {
            is ExplanationFragment -> {
                // Back on the explanation screen acts like Next and opens the permission prompt.
                this.onExplanationNext()
            }
            is ConfirmationFragment -> {
                onConfirmationNo()
            }
            is LoadingFragment -> {
                // Back while loading with an IP location already known moves on to confirmation;
                // with none, onboarding simply ends.
                if (ipLocation != null) {
                    continueWithIpLocation()
                } else {
                    finishOnboarding()
                }
            }
        }
        return true
    }

    fun onConfirmationNo() {
        Log2.log(LOG_TAG_START, "onConfirmationNoK")
        finishOnboarding()
    }

    fun onConfirmationOk() {
        Log2.log(LOG_TAG_START, "onConfirmationOk")
        val location = ipLocation
        if (location != null) {
            // Confirming the IP location turns automatic location off before applying it, while
            // the geolocation path turns it on.
            locationRepository.setAutoLocation(false)
            locationRepository.applyDetectedLocation(location)
            locationRepository.flushPendingUpdate()
        }
        finishOnboarding()
    }

    fun onExplanationNext() {
        Log2.log(LOG_TAG_START, "onExplanationNext")
        if (permissionRequested) {
            return
        }

        permissionRequested = true
        requestLocationPermission()
    }

    fun onGeoLocationPermissionResult(result: Int) {
        Log2.log(LOG_TAG_START, "onGeoLocationPermissionResult: result=" + result)
        // -1 is Android's PERMISSION_DENIED value; any other value is taken as granted.
        if (result == -1) {
            onGeoLocationPermissionDenied()
            return
        }
        showLoadingFragment()
        locationRepository.setAutoLocation(true)
        locationRepository.flushPendingUpdate()
        // A geo task may already exist, so a new one starts only when geoTask is null, which keeps
        // startGeoLocationDetection's single-task assertion true.
        if (geoTask == null) {
            startGeoLocationDetection()
        }
    }

    companion object {
        private const val LOG_TAG_START = "LocationOnboardingController"
    }
}
