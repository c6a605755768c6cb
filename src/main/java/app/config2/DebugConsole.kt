package app.config2

/**
 * A developer's console: keeps the last lines printed to it and writes them to the log.
 */
object DebugConsole {
    private const val MAX_LINES = 100
    private val lines = ArrayDeque<String>()

    @JvmStatic
    fun print(text: String) {
        synchronized(lines) {
            if (lines.size >= MAX_LINES) lines.removeFirst()
            lines.addLast(text)
        }
        Log2.log("DebugConsole", text)
    }

    @JvmStatic
    fun getText(): String = synchronized(lines) { lines.joinToString("\n") }

    @JvmStatic
    fun clear() {
        synchronized(lines) { lines.clear() }
    }
}
