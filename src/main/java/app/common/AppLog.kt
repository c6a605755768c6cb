package app.common

import app.config2.Log2

/**
 * Log of the app's background scheduling.
 */
object AppLog {
    private const val TAG = "AppLog"

    @JvmStatic
    fun log(message: String) {
        Log2.log(TAG, message)
    }
}
