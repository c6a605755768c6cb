package app.constants

import yo.app.R

/**
 * The raw resources of the bundled translations, by language.
 */
object LocaleResources {
    @JvmField
    val resourceIds: Map<String, Int> = mapOf(
        "en" to R.raw.locale_en
    )
}
