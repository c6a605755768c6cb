/*
 * Kotlin entry point for formatted logging that spreads the varargs into Log2.logFormat.
 */
package app.logging

import app.config2.Log2

object FormattedLog {
    @JvmStatic
    fun logFormat(tag: String, format: String, vararg args: Any?) {
        Log2.logFormat(tag, format, *args)
    }
}
