package app.config2

/**
 * Reports non-fatal errors. Key/value pairs set before a report (put, setCustomKey, ...) describe
 * the state and go out with the next reports. A report is written to the log, together with the
 * keys, and handed to the crash-report service when the app has installed one ([reportHandler]).
 *
 * Reached in many ways: ErrorReporter.report(e), ErrorReporter.instance / INSTANCE / log /
 * logEntry / logger / LogEntry - all the same reporter.
 */
class ErrorReporter private constructor() {

    companion object {
        private val keys = LinkedHashMap<String, String>()

        /** The crash-report service: gets each reported throwable and the current keys. */
        @JvmStatic
        @Volatile
        var reportHandler: ((Throwable, Map<String, String>) -> Unit)? = null

        /** The number of reports so far. */
        @JvmStatic
        @Volatile
        var reportCount: Int = 0
            private set

        @JvmField
        val INSTANCE: Companion = this

        @JvmField
        val instance: Companion = this

        val log: Companion
            get() = this

        val logEntry: Companion
            get() = this

        val logger: Companion
            get() = this

        val entry: Companion
            get() = this

        @Suppress("PropertyName")
        val LogEntry: Companion
            @JvmName("logEntryAlias") get() = this

        // --- keys ---

        /** Sets a key that describes the state for the following reports. */
        @JvmStatic
        fun put(key: String, value: Any?) {
            synchronized(keys) {
                keys[key] = value.toString()
            }
        }

        /** A copy of the current keys. */
        @JvmStatic
        fun getKeys(): Map<String, String> = synchronized(keys) { LinkedHashMap(keys) }

        @JvmStatic
        fun clearKeys() {
            synchronized(keys) { keys.clear() }
        }

        @JvmStatic fun putString(key: String, value: Any?) = put(key, value)
        @JvmStatic fun putInt(key: String, value: Any?) = put(key, value)
        @JvmStatic fun putLong(key: String, value: Any?) = put(key, value)
        @JvmStatic fun putFloat(key: String, value: Any?) = put(key, value)
        @JvmStatic fun putBoolean(key: String, value: Any?) = put(key, value)
        @JvmStatic fun putExtra(key: String, value: Any?) = put(key, value)
        @JvmStatic fun putValue(key: String, value: Any?) = put(key, value)
        @JvmStatic fun add(key: String, value: Any?) = put(key, value)
        @JvmStatic fun addBoolean(key: String, value: Any?) = put(key, value)
        @JvmStatic fun addLong(key: String, value: Any?) = put(key, value)
        @JvmStatic fun addParam(key: String, value: Any?) = put(key, value)
        @JvmStatic fun addString(key: String, value: Any?) = put(key, value)
        @JvmStatic fun addValue(key: String, value: Any?) = put(key, value)
        @JvmStatic fun set(key: String, value: Any?) = put(key, value)
        @JvmStatic fun setBoolean(key: String, value: Any?) = put(key, value)
        @JvmStatic fun setCustomKey(key: String, value: Any?) = put(key, value)
        @JvmStatic fun setExtra(key: String, value: Any?) = put(key, value)
        @JvmStatic fun setFlag(key: String, value: Any?) = put(key, value)
        @JvmStatic fun setInt(key: String, value: Any?) = put(key, value)
        @JvmStatic fun setKey(key: String, value: Any?) = put(key, value)
        @JvmStatic fun setParam(key: String, value: Any?) = put(key, value)
        @JvmStatic fun setString(key: String, value: Any?) = put(key, value)
        @JvmStatic fun setTag(key: String, value: Any?) = put(key, value)
        @JvmStatic fun setValue(key: String, value: Any?) = put(key, value)
        @JvmStatic fun logFlag(key: String, value: Any?) = put(key, value)
        @JvmStatic fun logInt(key: String, value: Any?) = put(key, value)
        @JvmStatic fun logValue(key: String, value: Any?) = put(key, value)
        @JvmStatic fun log(key: String, value: Any?) = put(key, value)

        // --- reports ---

        /** Reports a non-fatal error. */
        @JvmStatic
        fun report(e: Throwable) {
            val snapshot = getKeys()
            synchronized(this) { reportCount++ }
            val sb = StringBuilder("ErrorReporter: ")
            sb.append(Log2.getStackTrace(e))
            if (snapshot.isNotEmpty()) {
                sb.append("keys: ")
                sb.append(snapshot)
            }
            Log2.error(sb.toString())
            val handler = reportHandler
            if (handler != null) {
                try {
                    handler(e, snapshot)
                } catch (t: Throwable) {
                    Log2.error("ErrorReporter, report handler failed: $t")
                }
            }
        }

        /** Reports a key/value pair as an error of its own. */
        @JvmStatic
        fun report(key: String, value: Any?) {
            put(key, value)
            report(IllegalStateException("$key=$value"))
        }

        @JvmStatic fun reportError(e: Throwable) = report(e)
        @JvmStatic fun reportException(e: Throwable) = report(e)
        @JvmStatic fun recordException(e: Throwable) = report(e)
        @JvmStatic fun record(e: Throwable) = report(e)
        @JvmStatic fun logException(e: Throwable) = report(e)
        @JvmStatic fun captureException(e: Throwable) = report(e)
        @JvmStatic fun exception(e: Throwable) = report(e)
        @JvmStatic fun error(e: Throwable) = report(e)
    }
}
