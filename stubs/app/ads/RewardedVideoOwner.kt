// Stand-in for the ad network's RewardedVideo ad owner (ads can't be had here): it holds no ads.
package app.ads

/**
 * Owns the RewardedVideo ads of the app; this stand-in never has an ad to show.
 */
open class RewardedVideoOwner {
    open val isAdLoaded: Boolean
        get() = false
}
