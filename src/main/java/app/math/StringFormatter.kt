/*
 * Formats with the US locale, so numbers never use the device's decimal separator.
 */
package app.math

import java.util.Locale

object StringFormatter {
    @JvmStatic
    fun format(string: String, vararg args: Any?): String {
        return String.format(Locale.US, string, *args)
    }
}
