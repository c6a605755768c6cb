package util

import java.io.PrintWriter
import java.io.StringWriter

object StackTraceFormatter {

    /**
     * The stack trace as printStackTrace writes it; "" for null.
     */
    @JvmStatic
    fun format(t: Throwable?): String {
        if (t == null) return ""
        val sw = StringWriter()
        t.printStackTrace(PrintWriter(sw))
        return sw.toString()
    }
}
