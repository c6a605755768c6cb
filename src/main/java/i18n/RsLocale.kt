package i18n

import app.i18n.Localization

/**
 * Short form of translation: RsLocale["Reply"] is the translated text of "Reply".
 */
object RsLocale {
    @JvmStatic
    operator fun get(key: String): String = Localization.translate(key)
}
