package support

import android.os.Looper

object ThreadGuard {
    /** Throws when called off the main (UI) thread. */
    @JvmStatic
    fun check() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Must be called on the main thread, was ${Thread.currentThread().name}" }
    }
}
