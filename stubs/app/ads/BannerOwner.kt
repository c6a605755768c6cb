// Stand-in for the ad network's Banner ad owner (ads can't be had here): it holds no ads.
package app.ads

/**
 * Owns the Banner ads of the app; this stand-in never has an ad to show.
 */
open class BannerOwner {
    open val isAdLoaded: Boolean
        get() = false
}
