package app.config2

/**
 * Keys and errors for the error report (the same reporter as [ErrorReporter]).
 */
object LogEntry {
    @JvmStatic
    fun addLong(key: String, value: Long) = ErrorReporter.put(key, value)

    @JvmStatic
    fun addString(key: String, value: String?) = ErrorReporter.put(key, value)

    @JvmStatic
    fun reportError(e: Throwable) = ErrorReporter.report(e)
}
