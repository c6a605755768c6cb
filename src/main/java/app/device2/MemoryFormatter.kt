package app.device2

import java.util.Locale

/**
 * Small text helpers: numbers and sizes for display, booleans for analytics, line-break
 * characters, search query checks.
 */
object MemoryFormatter {
    @JvmField
    val instance: MemoryFormatter = this

    /** A count for display: 999, 1.2K, 3.4M. */
    @JvmStatic
    fun format(count: Int): String {
        val n = count.toLong()
        return when {
            n < 1000 -> n.toString()
            n < 1_000_000 -> String.format(Locale.US, "%.1fK", n / 1000.0).replace(".0K", "K")
            else -> String.format(Locale.US, "%.1fM", n / 1_000_000.0).replace(".0M", "M")
        }
    }

    /** A size in bytes for display: 512 B, 12.3 KB, 45.6 MB, 1.2 GB. */
    @JvmStatic
    fun format(bytes: Long): String {
        val kb = 1024.0
        return when {
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", bytes / kb)
            bytes < 1024L * 1024 * 1024 -> String.format(Locale.US, "%.1f MB", bytes / (kb * kb))
            else -> String.format(Locale.US, "%.1f GB", bytes / (kb * kb * kb))
        }
    }

    @JvmStatic
    fun formatBoolean(value: Boolean): String = if (value) "true" else "false"

    /** A line may break after this character (white space). */
    @JvmStatic
    fun isBreakableChar(c: Char): Boolean = c == ' ' || c == '\t' || c == '\u00a0' || c == '\u3000'

    /** A line may break after this symbol. */
    @JvmStatic
    fun isBreakableSymbol(c: Char): Boolean = c == '-' || c == '/' || c == ',' || c == '.' || c == ';'

    /** The query is a postal code (digits), which may be shorter than a place name. */
    fun matches(query: String?): Boolean = query != null && query.isNotEmpty() && query.all { it.isDigit() }

    fun allowsShortQuery(query: String?): Boolean = matches(query)

    fun capitalize(s: String): String = s.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.US) else it.toString() }

    fun contains(array: Array<String>, value: String?): Boolean = array.contains(value)
}
