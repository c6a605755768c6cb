package app.config

import app.ads.AdConsent
import app.ads.BannerOwner
import app.ads.InterstitialOwner
import app.ads.NativeOwner
import app.ads.RewardedVideoOwner

/**
 * Holds the ad owners. The lateinit members throw if they are read before they are assigned.
 */
class AdOwners {
    @JvmField
    var bannerOwner: BannerOwner? = null
    lateinit var rewardedVideoOwner: RewardedVideoOwner
    lateinit var interstitialOwner: InterstitialOwner
    @JvmField
    var nativeOwner: NativeOwner? = null

    /**
     * The user's answer about ads: in native mode ads are shown without personal data.
     */
    @JvmField
    var consent: AdConsent = AdConsent()
}
