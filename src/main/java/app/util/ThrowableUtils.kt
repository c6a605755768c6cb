/*
 * Turns a throwable's stack trace into text by printing it into an in-memory writer; a null
 * throwable gives an empty string.
 */
package app.util

import java.io.PrintWriter
import java.io.StringWriter

object ThrowableUtils {

    /**
     * The stack trace as printStackTrace writes it.
     */
    @JvmStatic
    fun getStackTraceString(t: Throwable?): String {
        if (t == null) return ""
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        t.printStackTrace(pw)
        pw.flush()
        return sw.toString()
    }
}
