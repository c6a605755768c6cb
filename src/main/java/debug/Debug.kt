package debug

import app.config2.Log2

/**
 * Debug reporting shortcuts for display code: a warning goes to the app log.
 */
object Debug {
    @JvmStatic
    fun warning(message: String) {
        Log2.warning(message)
    }
}
