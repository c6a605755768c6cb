package app.power

import android.content.Context
import android.os.PowerManager
import app.math.AppUtil
import app.config2.Log2
import core.RsSystemContext

/**
 * Full wake lock holder singleton.
 */
object WakeLockHolder {
    private val context = RsSystemContext.geti().context
    private var wakeLock: PowerManager.WakeLock? = null
    private var holdCount = 0

    val isHeld: Boolean get() = wakeLock != null

    /**
     * Release the wake lock if it is possible.
     *
     * @return true if the wake lock was released, false if it is still in use or was not held.
     */
    fun release(): Boolean {
        AppUtil.flushQueue()
        if (holdCount == 0) {
            Log2.logWithTag(HOLDER_NAME, "releaseWakeLock. NOT held")
            return false
        }
        // Calls are counted: the lock is freed only when every acquire has been matched by a
        // release.
        holdCount--
        if (holdCount > 0) {
            Log2.logWithTag(HOLDER_NAME, "releaseWakeLock: still held. Counter=$holdCount")
            return false
        }
        Log2.logWithTag(HOLDER_NAME, "releaseWakeLock: releasing")
        // A count above zero implies acquire stored a lock, so a null here means the count and the
        // lock fell out of step.
        checkNotNull(wakeLock).release()
        wakeLock = null
        return true
    }

    /**
     * Acquire a full wake lock.
     *
     * @return true if a new lock was created, false if it was already held.
     */
    fun acquire(): Boolean {
        AppUtil.flushQueue()
        // Only the first acquire creates the system lock; later calls just raise the count.
        holdCount++
        if (holdCount > 1) {
            Log2.logWithTag(HOLDER_NAME, "requestWakeLock: already held. Counter=$holdCount")
            return false
        }
        Log2.logWithTag(HOLDER_NAME, "requestWakeLock: creating lock")
        val powerManager =
            context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // FULL_WAKE_LOCK is deprecated but still keeps the screen on; ACQUIRE_CAUSES_WAKEUP also
        // turns the screen on when acquired.
        @Suppress("DEPRECATION")
        val lock = powerManager.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            context.packageName + ":FullWakeLockHolder",
        )
        // Acquired with no timeout, so it stays held until release brings the count to zero.
        lock.acquire()
        wakeLock = lock
        return true
    }
}

private const val HOLDER_NAME = "FullWakeLockHolder"
