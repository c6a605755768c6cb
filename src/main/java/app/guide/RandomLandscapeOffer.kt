/*
 * Announces the random landscape feature. OK opens a LandscapeDiscoveryGuide scrolled to the
 * "#random" entry, and this offer is dismissed when that guide finishes. Any close of the dialog
 * marks the offer seen and logs it.
 */
package app.guide

import app.config2.Analytics
import app.i18n.Localization
import app.settings2.PromoState
import rs.lib.mp.event.EventListener
import yo.app.R

class RandomLandscapeOffer(host: GuideController) : NewFeatureDialog(host) {
    init {
        title = Localization.translate("Random landscape")
        summary = Localization.translate("New landscape every day")
        imageResId = R.drawable.new_york_no_ads
    }

    override fun onOk() {
        val guide = LandscapeDiscoveryGuide(myHost)
        guide.fromOffer = true
        guide.title = Localization.translate("Random landscape")
        guide.scrollToLandscape = "#random"
        guide.scrollToMiddle = true
        // Keeps this offer alive while the discovery guide is running and ends it only when that
        // guide finishes.
        guide.finishEvent.add(object : EventListener<Guide> {
            override fun onEvent(event: Guide?) {
                dismiss()
            }
        })
        guide.start2()
    }

    override fun onCancel() {
        if (!isActive) return
        dismiss()
    }

    /**
     * Unlike NewLandscapeOffer, there is no minimum display time here: any dismissal marks the
     * offer seen.
     */
    override fun onDismiss2() {
        PromoState.setRandomLandscapeOfferSeen(true)
        Analytics.logEvent("new_random_landscape_offered")
    }
}
