package app.i18n

/**
 * The text translated to the current language (the text itself when no translation exists).
 */
fun String.lt(): String = Localization.translate(this)
