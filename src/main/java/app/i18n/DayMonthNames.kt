/*
 * Builds and caches translated month and day names for the current language, and formats a short
 * day label. Every public getter calls ensureInitialized. That function rebuilds all five lists
 * from the English arrays through Localization.translate whenever the flag is raised, which
 * happens at start and after invalidate. The lists are built in a fixed order: short month names
 * read the long month names, and the short and two-letter day names read the earlier day lists.
 * Callers get the live mutable lists typed as List, and a rebuild replaces these lists rather than
 * clearing them.
 */
package app.i18n

import app.config2.StartupConfig
import app.datetime.IsoDateFormat
import java.util.Calendar

object DayMonthNames {
    private lateinit var ourShortMonthNames: MutableList<String>
    private lateinit var ourLongMonthNames: MutableList<String>
    private lateinit var ourShortDayNames: MutableList<String>
    private lateinit var ourLongDayNames: MutableList<String>
    private lateinit var ourTwoLetterDayNames: MutableList<String>

    /**
     * Sunday comes first, so an index equals Calendar.DAY_OF_WEEK minus one; the two-letter array
     * below uses the same order.
     */
    private val englishLongDayNames: Array<String> = arrayOf(
        "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
    )

    private val englishLongMonthNames: Array<String> = arrayOf(
        "January", "February", "March", "April", "May",
        "June", "July", "August", "September", "October",
        "November", "December"
    )

    // true while the name lists still have to be (re)built
    private var initialized: Boolean = true
    private val englishTwoLetterDayNames: Array<String> = arrayOf(
        "Su", "Mo", "Tu", "We", "Th", "Fr", "Sa"
    )

    /**
     * Only raises the rebuild flag; the lists are rebuilt lazily on the next getter call, for
     * example after the language changes.
     */
    @JvmStatic
    fun invalidate() {
        initialized = true
    }

    private fun buildLongMonthNames() {
        ourLongMonthNames = mutableListOf()
        val n: Int = englishLongMonthNames.size
        for (i in 0..<n) {
            val translation: String =
                Localization.translate(englishLongMonthNames[i])
            ourLongMonthNames.add(translation)
        }
    }

    private fun buildShortMonthNames() {
        ourShortMonthNames = mutableListOf()
        // This goes through the public getter, which returns at once because ensureInitialized has
        // already cleared the flag; an empty long list makes this function throw.
        val longMonthNames: List<String> = this.longMonthNames
        for (longName in longMonthNames) {
            // For example "January" becomes "Jan", while a translation such as "Mai" stays "Mai".
            val name: String = if (longName.length > 3) longName.substring(0, 3) else longName
            ourShortMonthNames.add(name)
        }
        if (ourShortMonthNames.size == 0) {
            throw RuntimeException(
                ("ourShortMonthNames.size() is 0, ourLongMonthNames.size()=" + longMonthNames.size
                        + ", locale=" + Localization.language)
            )
        }
    }

    @JvmStatic
    val longDayNames: List<String>
        get() {
            ensureInitialized()
            return ourLongDayNames
        }

    private fun buildLongDayNames() {
        ourLongDayNames = mutableListOf()
        val n: Int = englishLongDayNames.size
        for (i in 0..<n) {
            val translation: String =
                Localization.translate(englishLongDayNames[i])
            ourLongDayNames.add(translation)
        }
    }

    private fun buildShortDayNames() {
        ourShortDayNames = mutableListOf()
        for (name in ourLongDayNames) {
            // Short day names are the first three characters of the translated long name, or the
            // whole name if it is shorter.
            val shortName: String = if (name.length > 3) name.substring(0, 3) else name
            ourShortDayNames.add(shortName)
        }
    }

    private fun ensureInitialized() {
        if (!initialized) {
            return
        }
        // The flag is cleared before building, so the getter called from buildShortMonthNames does
        // not start a second rebuild.
        initialized = false
        // Order matters: short months need long months, short days need long days, and two-letter
        // days index into short days.
        buildLongMonthNames()
        buildShortMonthNames()
        buildLongDayNames()
        buildShortDayNames()
        buildTwoLetterDayNames()
    }

    @JvmStatic
    val shortDayNames: List<String>
        get() {
            ensureInitialized()
            return ourShortDayNames
        }

    @JvmStatic
    val shortMonthNames: List<String>
        get() {
            ensureInitialized()
            return ourShortMonthNames
        }

    @JvmStatic
    val longMonthNames: List<String>
        get() {
            ensureInitialized()
            return ourLongMonthNames
        }

    /**
     * Full month names, January first.
     */
    @JvmStatic
    fun getMonthNames(): List<String> = longMonthNames

    @JvmStatic
    fun monthNames(): List<String> = longMonthNames

    /**
     * Full day names, Sunday first (index = Calendar.DAY_OF_WEEK - 1).
     */
    @JvmStatic
    fun getDayNames(): List<String> = longDayNames

    @JvmStatic
    fun weekdayNames(): List<String> = longDayNames

    private fun buildTwoLetterDayNames() {
        ourTwoLetterDayNames = mutableListOf()
        val n: Int = englishTwoLetterDayNames.size
        for (i in 0..<n) {
            val enName: String = englishTwoLetterDayNames[i]
            val translation: String =
                Localization.translate(enName)
            ourTwoLetterDayNames.add(translation)
        }

        // An empty translation falls back to the first two characters of the short name at the
        // same index, so short "Mon" gives "Mo"; this needs both lists to hold seven entries.
        for (i in 0..<ourShortDayNames.size) {
            val shortName: String = ourShortDayNames.get(i)
            var lName: String = ourTwoLetterDayNames.get(i)
            if ("" == lName) {
                lName = if (shortName.length > 2) shortName.substring(0, 2) else shortName
                ourTwoLetterDayNames.set(i, lName)
            }
        }
    }

    @JvmStatic
    val twoLetterDayNames: List<String>
        get() {
            // With strict locale checking on, a call made before any language has been set fails
            // instead of returning untranslated English.
            if (StartupConfig.strictLocale && !Localization.isLoaded) {
                throw RuntimeException("RsLocale is not set")
            }
            ensureInitialized()
            return ourTwoLetterDayNames
        }

    /**
     * Returns the two-letter day name and the day of month in the default calendar. For example, a
     * Monday the 5th gives "Mo 5", or "5" followed by the translated name for Japanese.
     */
    @JvmStatic
    fun formatDate(timeStamp: Long, language: String?): String {
        val cal = IsoDateFormat.defaultCalendar()
        cal.setTimeInMillis(timeStamp)
        val day: String = "${cal.get(Calendar.DAY_OF_MONTH)}"
        val pattern: String

        if ("ja" == language) {
            // DAY_OF_WEEK runs from 1 for Sunday to 7, so minus one indexes the Sunday-first list.
            pattern =
                "${day} ${twoLetterDayNames.get(cal.get(Calendar.DAY_OF_WEEK) - 1)}"
        } else {
            pattern =
                "${twoLetterDayNames.get(cal.get(Calendar.DAY_OF_WEEK) - 1)} ${day}"
        }

        return pattern
    }

}
