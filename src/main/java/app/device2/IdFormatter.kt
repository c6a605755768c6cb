package app.device2

import java.util.Locale

object IdFormatter {
    /** The id in one form: without dashes and spaces, lower case. */
    @JvmStatic
    fun format(id: String): String = id.replace("-", "").replace(" ", "").lowercase(Locale.US)
}
