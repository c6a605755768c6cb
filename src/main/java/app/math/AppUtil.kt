/*
 * Wraps the dispatcher's main queue for thread checks and draining pending work, makes hex ids
 * from the dispatcher's counter, and computes great-circle distance between two coordinates. The
 * thread checks pass on any thread until the dispatcher reports itself initialized.
 */
package app.math

import app.config2.Dispatcher
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object AppUtil {
    @JvmStatic
    fun flushQueue() {
        Dispatcher.mainQueue().runPending();
    }

    @JvmStatic
    fun assertNotWorkerThread() {
        if (!Dispatcher.isInitialized()) {
            return;
        }
        if (Dispatcher.mainQueue().isCurrentThread()) {
            throw RuntimeException("Not worker thread");
        }
    }

    /**
     * Fails when called off the main queue's thread; before the dispatcher is set up every thread
     * passes.
     */
    @JvmStatic
    fun assertThread() {
        if (!Dispatcher.isInitialized()) {
            return
        }
        if (!Dispatcher.mainQueue().isCurrentThread()) {
            throw IllegalStateException("Not main thread")
        }
    }

    @JvmStatic
    fun toHexId(): String {
        return Dispatcher.nextId().toString(16)
    }

    // Haversine distance, returned in meters
    @JvmStatic
    fun distanceMeters(lat0: Double, lng0: Double, lat1: Double, lng1: Double): Double {
        // Earth radius in kilometres; multiplying by 1000 below converts the result to meters, so
        // one degree of latitude apart gives about 111195 m.
        val R = 6371 // km
        val dLat = AngleUtil.toRadians(lat1 - lat0)
        val dLng = AngleUtil.toRadians(lng1 - lng0)

        val a = sin(dLat / 2) * sin(dLat / 2) + cos(AngleUtil.toRadians(lat0)) * cos(AngleUtil.toRadians(lat1)) *
            sin(dLng / 2) * sin(dLng / 2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        val meters = (R * c) * 1000f

        return meters
    }

}
