/*
 * Holds the current language, its translation tables, and helpers that turn English keys into
 * localized text. Setting language marks the tables loaded, recomputes the right-to-left flags
 * from the two-letter code and notifies listeners. translate then looks a key up in translations
 * under that id, falls back to the English table and finally to the key itself. Once a language
 * exists, translate requires systemLocale to be set. The remaining members build locale ids, fill
 * numbered placeholders, and pick labels or word forms for particular languages.
 */
package app.i18n

import app.config2.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.task2.Task2
import java.util.Locale

object Localization {
    /**
     * Current language id, null until a language is set.
     * Setting a new value updates the RTL flags and notifies [languageListeners].
     */
    @JvmStatic
    var language: kotlin.String? = null
        set(value) {
            // Equal values return early, so listeners fire only on an actual change.
            if (field == value) return

            field = value
            loaded = true
            // The region suffix is cut off first, so "ar-EG" and "ar" both give right-to-left.
            val code: kotlin.String? = toLanguageCode(value)
            val rtlLayout =
                "ar" == code || "fa" == code
            isRtlLayout = rtlLayout
            isRtl = rtlLayout

            languageListeners.dispatch(null)
        }

    /**
     * True when the current language is written right to left (Arabic or Farsi).
     */
    @JvmField
    var isRtl: Boolean = false

    @JvmField
    var isRtlLayout: Boolean = false

    lateinit var loadTask: Task2

    private var loaded = false

    /**
     * onLocaleChange captures this dispatcher when the object is created, so it stays the same
     * object only while this field is not reassigned.
     */
    @JvmField
    var languageListeners = EventDispatcher<Event>()

    /**
     * The same dispatcher as languageListeners.
     */
    @JvmField
    val onLocaleChange: EventDispatcher<Event> = languageListeners

    @JvmField
    val instance: Localization = this

    @JvmStatic
    var systemLocale: kotlin.String? = null

    val isLoaded: Boolean
        get() = loaded

    /**
     * Tables keyed by language id as produced by toLocaleId, such as "en" or "cht"; each maps an
     * English key to its text.
     */
    val translations: HashMap<kotlin.String, Map<kotlin.String, kotlin.String>> =
        HashMap()

    @JvmStatic
    fun resolveLocale(language: kotlin.String, country: kotlin.String): kotlin.String = toLocaleId(language, country)

    /**
     * Builds the language id used by the translations from an ISO language and country code.
     */
    @JvmStatic
    fun toLocaleId(isoLanguage: kotlin.String, isoCountry: kotlin.String): kotlin.String {
        // For example ("zh", "TW") gives "zh-TW", which maps to "cht"; ("en", "") gives "en";
        // ("in", "ID") gives "id".
        var id: kotlin.String = isoLanguage
        if ("" != isoCountry) {
            id = "$id-$isoCountry"
        }
        if ("zh-CN" == id) {
            id = "chs"
        }
        if ("zh-HK" == id) {
            id = "cht"
        }
        if ("zh-TW" == id) {
            id = "cht"
        }
        if ("nb-NO" == id) {
            id = "no-NO"
        }
        if ("in-ID" == id) {
            id = "id"
        }
        return id
    }

    @JvmStatic
    fun translate(_key: kotlin.String): kotlin.String {
        var key: kotlin.String = _key
        // Without a language the key is returned untouched, before systemLocale is checked.
        if (language == null) return key
        if (systemLocale == null) {
            throw IllegalStateException("ourSystemLocale is null")
        }

        var tr: kotlin.String? = lookupTranslation(key)
        // Null and empty entries both count as missing, so an empty translation falls through to
        // English and then to the key.
        if ((tr == null || "" == tr)) {
            val en: Map<kotlin.String, kotlin.String>? =
                translations.get("en")
            if (en != null) {
                tr = en.get(key)
            }
        }

        if (tr != null && "" != tr) {
            key = tr
        }

        return key
    }

    @JvmStatic
    fun t(key: kotlin.String): kotlin.String = translate(key)

    @JvmStatic
    fun getString(key: kotlin.String): kotlin.String = translate(key)

    @JvmStatic
    fun lookupTranslation(key: kotlin.String): kotlin.String? {
        val map: Map<kotlin.String, kotlin.String>? =
            translations[language]
        return map?.get(key)
    }

    /**
     * Translates [key] and replaces `{n}` placeholders with the matching [arguments].
     */
    @JvmStatic
    fun format(key: kotlin.String, vararg arguments: kotlin.String?): kotlin.String {
        // Scans one character at a time: "{" starts a placeholder, digits build its index, and "}"
        // appends the argument. For example "{0} days left" with "5" gives "5 days left".
        val text: kotlin.String = translate(key)
        val length: Int = text.length
        var result: kotlin.String = ""
        if (length <= 0) return result

        var index: kotlin.String = ""
        var inVar = false
        var i = 0
        do {
            val lChar: Int = i + 1
            val s: kotlin.String = text.substring(i, lChar)
            var valIndex: Int = -1
            try {
                valIndex = s.toInt()
            } catch (_: NumberFormatException) {
            }
            if (inVar) {
                if (valIndex != -1) {
                    // Digits are gathered as text, so "{12}" uses argument 12.
                    index += valIndex
                    if (lChar >= length) {
                        break
                    }
                    i = lChar
                    continue
                }
                if ("}" == s) {
                    var varIndex: Int = -1
                    try {
                        varIndex = index.toInt()
                    } catch (_: NumberFormatException) {
                    }
                    // An empty index such as "{}" or an out-of-range index is logged and produces
                    // no output; an unclosed placeholder at the end of the text is dropped too.
                    if ((varIndex < 0) || (varIndex + 1 > arguments.size)) {
                        index = ""
                        inVar = false
                        Log2.i(
                            "Unexpected index value, index=" + varIndex + ", arguments.length=" + arguments.size + ", key=" + key
                        )
                    } else {
                        result += arguments[varIndex]
                        index = ""

                        inVar = false
                    }

                    if (lChar >= length) break
                    i = lChar
                    continue
                }
            }
            // A "{" followed by anything other than a digit or "}" is dropped, and that character
            // is copied as plain text.
            if ("{" == s) {
                inVar = true
            } else {
                result += s
                inVar = false
            }
            if (lChar >= length) break

            i = lChar
        } while (true)

        return result
    }

    @JvmStatic
    val doneLabel: kotlin.String
        get() {
            val languageCode: kotlin.String? =
                toLanguageCode(language)
            // English returns "Done" directly. In other languages an untranslated "Done" comes
            // back as the key unchanged and falls back to the "Finish" key.
            if ("en" == languageCode) {
                return "Done"
            }
            var result: kotlin.String = translate("Done")
            if ("Done" == result) {
                result = translate("Finish")
            }
            return result
        }

    @JvmStatic
    fun toLanguageCode(language: kotlin.String?): kotlin.String? {
        var language = language
        // Only a hyphen at index 2 counts: "en-US" gives "en", but "chs" and "fil-PH" pass through
        // unchanged.
        if (language != null && "" != language && language.indexOf("-") == 2) {
            language = language.substring(0, 2)
        }

        return language
    }

    @JvmStatic
    val settingsLabel: kotlin.String
        get() {
            // An untranslated "Options" comes back unchanged and is shown as "Settings".
            var r: kotlin.String = translate("Options")
            if ("Options" == r) {
                r = "Settings"
            }
            return r
        }

    @JvmStatic
    val isSlavicCyrillic: Boolean
        get() {
            // This uses systemLocale, not the app language, so it follows the device setting; a
            // null locale gives false.
            val code: kotlin.String = toLanguageCode(systemLocale) ?: return false
            val language: kotlin.String = code.lowercase(Locale.getDefault())
            return "ru" == language || "uk" == language || "be" == language
        }

    @JvmStatic
    val isFinnish: Boolean
        get() {
            val code: kotlin.String = toLanguageCode(systemLocale) ?: return false
            val language = code.lowercase(Locale.getDefault())
            return "fi" == language
        }

    @JvmStatic
    val isEnglishUk: Boolean
        get() = "en-UK" == systemLocale || "en-GB" == systemLocale

    @JvmStatic
    val isEnglishUs: Boolean
        get() = "en-US" == systemLocale

    fun daysLeftText(days: Int): kotlin.String {
        val daysString: kotlin.String = days.toString()
        val result: kotlin.String = format("{0} days left", daysString)
        // For exactly three days, the Russian text swaps one plural word form for another; other
        // counts keep the translated form.
        if (toLanguageCode(language) == "ru" && (days == 3)) {
            return (result.replace("дней", "дня"))
        }
        return result
    }

    fun unlockDaysText(days: Int): kotlin.String {
        val daysString: kotlin.String = days.toString()
        val result: kotlin.String = format(
            "Watch a short video to unlock the landscape for {0} days",
            daysString
        )
        if (toLanguageCode(language) == "ru" && (days == 3)) {
            return (result.replace("дней", "дня"))
        }
        return result
    }

    val watchAdLabel: kotlin.String
        get() {
            // English uses a fixed label rather than the "Watch video" key.
            if ("en" == toLanguageCode(language)) {
                return "Watch ad"
            }
            return translate("Watch video")
        }

    /**
     * The text offering a video that unlocks a landscape for some days.
     */
    @JvmStatic
    fun getVideoDescription(days: Int): kotlin.String = unlockDaysText(days)

    @JvmStatic
    fun getWatchVideoText(): kotlin.String = watchAdLabel
}
