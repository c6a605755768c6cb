/*
 * Offers one specific landscape through the feature dialog, taking its title from the landscape
 * manifest name. OK posts the landscape opening to the app's thread controller. The offer is
 * marked seen, and the analytics event logged, only when the dialog stayed open for more than 2000
 * ms.
 */
package app.guide

import app.config2.Analytics
import app.config2.Dispatcher
import app.i18n.Localization
import app.settings2.PromoState
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

/**
 * Offers a newly added landscape.
 */
class NewLandscapeOffer(host: GuideController, private val landscapeId: String, imageResId: Int) : NewFeatureDialog(host) {
    var featureId: String = landscapeId
    init {
        // Requires the landscape to be in the collection with a manifest name, otherwise
        // construction fails.
        val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        val landscapeName = info.manifest.name ?: error("Required value was null.")
        title = Localization.translate(landscapeName)
        summary = Localization.translate("New landscape")
        buttonText = Localization.translate("Open")
        this.imageResId = imageResId
    }

    override fun onOk() {
        val app = myHost.mainFragment.app
        // The landscape and its wait screen live on the GL thread.
        app.threadController.post { app.openLandscape(landscapeId, false) }
    }

    override fun onCancel() {
        // Cancel can come from the guide's own onDismiss. The isActive check stops dismiss from
        // being called on a guide that is not active.
        if (!isActive) return
        dismiss()
    }

    override fun onDismiss2() {
        // Example: a dismissal 1500 ms after startTime neither marks the feature seen nor logs the
        // event, while one at 2500 ms does both.
        if (Dispatcher.currentTimeMillis() - startTime > 2000) {
            PromoState.markFeatureSeen(featureId)
            val params = HashMap<String, String>()
            params["featureId"] = featureId
            Analytics.logEvent("new_landscape_offered", params)
        }
    }

    companion object {
    }
}
