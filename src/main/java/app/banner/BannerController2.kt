package app.banner

import android.view.View
import app.config2.Log2

/**
 * Banner ads inside lists: each banner row asks to show the banner of its ad id in its item view
 * and unbinds it when the row is recycled. This build has no ad network, so no banner loads and a
 * bound row is hidden.
 */
class BannerController2(private val personalizedAdsEnabled: Boolean) {
    private var placement: String? = null
    private var debug = false
    private var disposed = false
    private val boundViews = HashMap<String, View>()

    fun setPlacement(placement: String) {
        this.placement = placement
    }

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    fun showBanner(adId: String, view: View) {
        check(!disposed) { "disposed" }
        if (debug) {
            Log2.debug(TAG, "showBanner: $adId, placement=$placement, personalized=$personalizedAdsEnabled")
        }
        boundViews[adId] = view
        view.visibility = View.GONE
    }

    fun unbind(adId: String) {
        boundViews.remove(adId)
    }

    fun dispose() {
        disposed = true
        boundViews.clear()
    }

    companion object {
        private const val TAG = "BannerController2"
    }
}
