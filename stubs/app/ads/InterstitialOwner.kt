// Stand-in for the ad network's Interstitial ad owner (ads can't be had here): it holds no ads.
package app.ads

/**
 * Owns the Interstitial ads of the app; this stand-in never has an ad to show.
 */
open class InterstitialOwner {
    open val isAdLoaded: Boolean
        get() = false
}
