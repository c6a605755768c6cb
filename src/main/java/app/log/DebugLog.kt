/*
 * Gates log output behind two mutable flags: logDebug and logTagged write only while debugEnabled
 * is set, logVerbose also needs verboseEnabled, and both log overloads and info always pass
 * straight to Log2. Arguments are run through StringFormatter only when at least one is given, so
 * a message with no arguments is written unchanged.
 */
package app.log

import app.config2.Log2
import app.math.StringFormatter

object DebugLog {
    @JvmField
    var debugEnabled: Boolean = false

    @JvmField
    var verboseEnabled: Boolean = false

    @JvmStatic
    fun logDebug(tag: String, message: String, vararg args: Any?) {
        if (!debugEnabled) {
            return
        }
        val msg = if (args.isNotEmpty()) StringFormatter.format(message, *args) else message
        Log2.debug(tag, msg)
    }

    // Logs only when both debug and verbose output are enabled.
    @JvmStatic
    fun logVerbose(tag: String, message: String, vararg args: Any?) {
        if (!debugEnabled) {
            return
        }
        if (!verboseEnabled) {
            return
        }
        val msg = if (args.isNotEmpty()) StringFormatter.format(message, *args) else message
        Log2.debug(tag, msg)
    }

    /**
     * Unlike logDebug, this puts the tag into the text as "tag: msg" and writes it through
     * Log2.print rather than Log2.debug.
     */
    fun logTagged(tag: String, message: String, vararg args: Any?) {
        if (!debugEnabled) {
            return
        }
        val msg = if (args.isNotEmpty()) StringFormatter.format(message, *args) else message
        Log2.print("$tag: $msg")
    }

    /** Writes a line under a tag, like Log2.log(tag, message). */
    @JvmStatic
    fun log(tag: String, message: String) {
        Log2.log(tag, message)
    }

    /** Writes a line, formatted when arguments are given. */
    @JvmStatic
    fun log(message: String, vararg args: Any?) {
        val msg = if (args.isNotEmpty()) StringFormatter.format(message, *args) else message
        Log2.log(msg)
    }

    @JvmStatic
    fun info(tag: String, message: String) {
        Log2.info(tag, message)
    }
}
