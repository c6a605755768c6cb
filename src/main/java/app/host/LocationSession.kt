package app.host

import app.config2.Analytics
import app.i18n.Localization

/**
 * The session's record of where locations are shown: each show (a widget's "current" weather,
 * the forecast widget's "forecast") goes to analytics with the location id; the locale is the
 * language the app's texts are in.
 */
class LocationSession {
    fun logEvent(locationId: String?, kind: String) {
        Analytics.logEvent("location_$kind", mapOf("id" to locationId))
    }

    fun getLocale(): String? = Localization.language
}
