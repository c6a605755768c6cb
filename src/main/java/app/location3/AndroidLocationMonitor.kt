/*
 * Adapts the platform LocationManager to a LocationService. A single listener receives fixes from
 * the passive, network and, in high-accuracy mode, GPS providers. Each fix is compared with
 * lastLocation by isBetterLocation, and only improvements reach notifyLocation. The updatesRunning
 * flag ties the lifecycle together: onStart registers the listener, onStop unregisters it, and
 * onResume re-registers only if updates were running. createTask offers a one-shot alternative
 * that picks the best last-known fix across the same providers and sets it as the task's owner.
 */
package app.location3

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import app.config2.ErrorReporter
import app.config2.Log2
import app.datetime.TimeUtils
import app.i18n.Localization
import app.task.GeoLocation
import app.task.LocationService
import app.task.OwnedTask
import rs.lib.mp.RsError
import java.util.ArrayList

class AndroidLocationMonitor
(val context: Context): LocationService() {
    private val locationManager: LocationManager
    // True while the listener is registered; the start and stop helpers throw
    // IllegalStateException when this disagrees with the requested transition.
    private var updatesRunning = false
    // One listener instance is used for every provider, so one removeUpdates call unregisters all
    // of them.
    private val listener: LocationListener

    init {
        locationManager = context.getSystemService(
            Context.LOCATION_SERVICE) as LocationManager
        listener = object: LocationListener {
            override fun onLocationChanged(location: Location) {
                Log2.debug("onLocationChanged()" +
                        " (" + location.latitude + ", " + location.longitude +
                        ", acc=" + location.accuracy +
                        ", provider=" + location.provider +
                        ", time=" + TimeUtils.formatTime(location.time) +
                        ")")
                val e = GeoLocation(location)
                var c = lastLocation()
                // Fixes no better than the last one are dropped here and never reach
                // notifyLocation.
                if (!isBetterLocation(e, c)) {
                    Log2.debug("NOT better location")
                    return
                }
                notifyLocation(e)
            }

            override fun onProviderDisabled(provider: String) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                Log2.debug("PureAndroidLocationMonitor.onStatusChanged(), provider=$provider, status=$status")
            }
        }
    }

    // Stop then start so that isHighAccuracy and testMode are read again; nothing happens if
    // updates were not running.
    private fun restartLocationUpdates() {
        if (updatesRunning) {
            stopLocationUpdates2()
            startLocationUpdates2()
        }
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates2() {
        // Runtime permission checks apply from API 23; a missing fine-location permission is
        // reported through onError and leaves updatesRunning false.
        if (Build.VERSION.SDK_INT >= 23) {
            if (context.checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            ) {
                val error = RsError("error", Localization.translate("Permission required"))
                Log2.debug("startLocationUpdates(), error=${error}")
                onError(error)
                return
            }
        }

        if (updatesRunning) {
            throw IllegalStateException("location updates already running")
        }
        updatesRunning = true
        // Defaults are 300 seconds and 500 meters; high accuracy lowers the interval to 5 seconds,
        // and testMode sets both limits to zero.
        var minTimeSec = 5 * 60
        var minDistanceMeters = 500f
        val criteria = Criteria()
        if (isHighAccuracy()) {
            criteria.accuracy = Criteria.ACCURACY_FINE
            minTimeSec = 5
        } else {
            criteria.accuracy = Criteria.ACCURACY_COARSE
        }
        if (testMode) {
            minTimeSec = 0
            minDistanceMeters = 0f
        }
        Log2.debug(
            "startLocationUpdates()" +
                    ", minTimeSec=" + minTimeSec +
                    ", minDistanceMeters=" + minDistanceMeters +
                    ", criteria.accuracy=" + criteria.accuracy
        )
        // The Long operand makes this a Long product; for example 300 * 1000 gives 300000 ms.
        val minTimeMs = minTimeSec * 1000.toLong()
        try {
            // Passive and network providers are requested whenever enabled; GPS only in
            // high-accuracy mode.
            if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                    minTimeMs,
                    minDistanceMeters,
                    listener)
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    minTimeMs,
                    minDistanceMeters,
                    listener)
            }
            if (isHighAccuracy() && locationManager.isProviderEnabled(
                    LocationManager.GPS_PROVIDER)
            ) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    minTimeMs,
                    minDistanceMeters,
                    listener)
            }
        } catch (e: IllegalStateException) {
            // The failure is recorded with the requested accuracy, and updatesRunning stays true.
            ErrorReporter.put("criteria.accuracy", criteria.accuracy)
            ErrorReporter.record(e)
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopLocationUpdates2() {
        Log2.debug("stopLocationUpdates()")
        if (!updatesRunning) {
            throw IllegalStateException("location updates are not running")
        }
        updatesRunning = false
        locationManager.removeUpdates(listener)
    }

    // Builds a one-shot task that finishes right away with the best cached fix instead of waiting
    // for updates.
    override fun createTask(): OwnedTask = object: OwnedTask() {
        @SuppressLint("MissingPermission")
        override fun doStart() {
            if (Build.VERSION.SDK_INT >= 23) {
                if (context.checkSelfPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                ) {
                    val error = RsError("error", Localization.translate("Permission required"))
                    errorFinish(error)
                    return
                }
            }

            // Providers are listed in the same order and under the same accuracy condition as in
            // startLocationUpdates2.
            val list = ArrayList<String?>()
            list.clear()
            list.add(LocationManager.PASSIVE_PROVIDER)
            list.add(LocationManager.NETWORK_PROVIDER)
            if (isHighAccuracy()) {
                list.add(LocationManager.GPS_PROVIDER)
            }
            var e: GeoLocation? = null
            for (provider in list) {

                val l = locationManager.getLastKnownLocation(provider!!)
                if (l != null) {
                    val c = GeoLocation(l)
                    // Each fix is compared against the best one so far, and the owner is set once
                    // from the best fix found.
                    if (isBetterLocation(c, e)) {
                        e = c
                    }
                }
            }
            // The owner is null when no provider has a last-known location, and the task still
            // completes successfully.
            setOwner(e)
            done()
        }
    }

    override fun onInit() {}
    override fun onResume() {
        restartLocationUpdates()
    }

    override fun onStart() {
        startLocationUpdates2()
    }

    override fun onStop() {
        // Unlike stopLocationUpdates2, this is a no-op when nothing is running, so repeated stops
        // do not throw.
        if (updatesRunning) {
            stopLocationUpdates2()
        }
    }

    // Decides by age first, then accuracy. Example: a fix 11 minutes newer returns true, since
    // 660000 ms exceeds the 600000 ms threshold. If it is 11 minutes older, the result is false.
    // Within that window, the accuracy flags are only set when the new fix's accuracy is 500 or
    // more. So a fix of accuracy 800 against 900 counts as more accurate. A fix of 50 against 20
    // that is one minute newer passes through the second branch.
    fun isBetterLocation(location: GeoLocation, currentBestLocation: GeoLocation?): Boolean {
        if (currentBestLocation == null) {
            Log2.debug("currentBestLocation is null")
            return true
        }
        val timeDelta = location.time - currentBestLocation.time
        val isSignificantlyNewer = timeDelta > FIVE_MINUTES * 2
        if (isSignificantlyNewer) {
            Log2.debug("significantlyNewer")
            return true
        }
        val isSignificantlyOlder = timeDelta < -FIVE_MINUTES * 2
        if (isSignificantlyOlder) {
            Log2.debug("significantlyOlder")
            return false
        }
        val isNewer = timeDelta > 0
        val accuracyDelta = location.accuracy - currentBestLocation.accuracy
        // Below 500 counts as accurate, which disables the less-accurate, more-accurate and
        // significantly-less-accurate flags.
        val isAccurate = location.accuracy < 500
        val isLessAccurate = !isAccurate && accuracyDelta > 0
        val isMoreAccurate = !isAccurate && accuracyDelta < 0
        val isSignificantlyLessAccurate = !isAccurate && accuracyDelta > 200
        val isFromSameProvider =
            location.platformLocation().provider == currentBestLocation.platformLocation().provider
        val result: Boolean
        result = if (isMoreAccurate) {
            Log2.debug("moreAccurate")
            true
        } else if (isNewer && !isLessAccurate) {
            Log2.debug("newer and NOT lessAccurate")
            true
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            Log2.debug("newer and NOT significantlyLessAccurate and sameProvider")
            true
        } else {
            Log2.debug("else")
            false
        }
        return result
    }

    companion object {
        /**
         * 300000 milliseconds, doubled above to form the ten-minute age window.
         */
        private const val FIVE_MINUTES = 5 * 60 * 1000.toLong()
    }
}
