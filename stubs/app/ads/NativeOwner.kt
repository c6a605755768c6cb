// Stand-in for the ad network's Native ad owner (ads can't be had here): it holds no ads.
package app.ads

/**
 * Owns the Native ads of the app; this stand-in never has an ad to show.
 */
open class NativeOwner {
    open val isAdLoaded: Boolean
        get() = false
}
