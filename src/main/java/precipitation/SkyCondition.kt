package precipitation

import app.data2.StringEntity

/**
 * Short sky condition code sent by the provider, for example "light" (light sky, no clouds),
 * "fog" or "haze".
 */
class SkyCondition : StringEntity() {
    val text: String?
        get() = value

    fun isProvided(): Boolean = hasValue()

    fun copyFrom(p: SkyCondition) {
        copyStringFrom(p)
    }
}
