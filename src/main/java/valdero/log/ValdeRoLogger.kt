package valdero.log

import crashlog.CrashLog
import app.config2.Log2
import java.util.Locale

object ValdeRoLogger {

    // When false, the formatted log calls return without output
    @JvmField
    var enabled = true

    @JvmStatic
    fun logInfo(tag: String?, message: String, vararg args: Any?) {
        if (!enabled) return
        // With no args the message goes out unformatted, so a literal '%' in it is kept as is
        // instead of being read as a format specifier.
        val msg = if (args.isNotEmpty()) {
            String.format(Locale.US, message, *args)
        } else {
            message
        }
        Log2.log("ValdeRo", String.format("[%s]: %s", tag, msg))
    }

    @JvmStatic
    fun logDebug(tag: String?, message: String, vararg args: Any?) {
        if (!enabled) return
        val msg = if (args.isNotEmpty()) {
            String.format(Locale.US, message, *args)
        } else {
            message
        }
        // Goes to CrashLog rather than Log2.
        CrashLog.log("ValdeRo", String.format("[%s]: %s", tag, msg))
    }

    @JvmStatic
    fun logException(throwable: Throwable?) {
        // Unlike the other calls, this one ignores enabled.
        CrashLog.logException(throwable)
    }

    @JvmStatic
    fun logMessage(tag: String?, message: String, vararg args: Any?) {
        if (!enabled) return
        val msg = if (args.isNotEmpty()) {
            String.format(Locale.US, message, *args)
        } else {
            message
        }
        // Passes the tag "ValdeRo" to logInfo, so the line is wrapped twice: "[ValdeRo]:
        // [tag]: msg".
        logInfo("ValdeRo", String.format("[%s]: %s", tag, msg))
    }

    @JvmStatic
    fun logError(tag: String?, message: String, vararg args: Any?) {
        val msg = if (args.isNotEmpty()) {
            String.format(Locale.US, message, *args)
        } else {
            message
        }
        // Errors are written whether or not enabled is set.
        Log2.error("ValdeRo", String.format("[%s]: %s", tag, msg))
    }
}
