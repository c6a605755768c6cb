/*
 * Top-level debug logging, called from Java as PlatformFunctions.logDebug, passed to Log2.
 */
@file:JvmName("PlatformFunctions")

package platform

import app.config2.Log2

fun logDebug(tag: String, message: String) {
    Log2.debug(tag, message)
}
