package app.ads

import app.gdpr.GdprConsent

/**
 * Makes the consent the main screen asks for in GDPR regions before ads start.
 */
object GdprFactory {
    fun create(): GdprConsent = GdprConsent()
}
