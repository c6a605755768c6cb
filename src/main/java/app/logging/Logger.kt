/*
 * Passes log messages to Log2: info joins tag and message with "::", while debug passes them
 * separately.
 */
package app.logging

import app.config2.Log2

object Logger {
    fun setDebugEnabled(isDebugEnabled: Boolean) {
    }

    fun logInfo(tag: String, message: String) {
        Log2.info("$tag::$message")
    }

    fun logDebug(tag: String, message: String) {
        Log2.debug(tag, message)
    }
}
