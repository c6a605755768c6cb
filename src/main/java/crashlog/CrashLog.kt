package crashlog

import app.config2.ErrorReporter
import app.config2.Log2

/**
 * Lines and exceptions for crash reports: lines go to the log, exceptions to the error reporter.
 */
object CrashLog {
    @JvmStatic
    fun log(tag: String, message: String) {
        Log2.log(tag, message)
    }

    @JvmStatic
    fun logException(e: Throwable?) {
        if (e == null) return
        ErrorReporter.report(e)
    }
}
