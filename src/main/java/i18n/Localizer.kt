package i18n

import app.i18n.Localization

/**
 * Translation of the app's English texts into the current language (see Localization).
 */
object Localizer {
    @JvmStatic
    fun translate(key: String): String = Localization.translate(key)

    /**
     * Translates key and puts the arguments in place of its {0}, {1}... marks.
     */
    @JvmStatic
    fun format(key: String, vararg arguments: String?): String = Localization.format(key, *arguments)
}
