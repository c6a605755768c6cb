// Stand-in for the ad network's consent state (ads can't be had here): no personalised ads.
package app.ads

/**
 * The user's answer about ads. Native mode means ads are shown without personal data.
 */
open class AdConsent {
    open fun isNativeMode(): Boolean = true
}
