package app.backstack

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.config2.Log2
import app.core.HostController
import app.intent.ForecastIntents
import landscape.LandscapeIds
import nativelib.IntentResultCallback

/**
 * Opens the landscape organizer for the location shown by the main screen. When it returns a
 * landscape (extra selectedLandscapeId), the landscape is bound to that location and shown
 * ("#random": the random landscape it stands for); the caller's callback then gets the result
 * intent.
 */
class LandscapeOrganizerController(private val fragment: MainFragment) {
    private var callback: IntentResultCallback? = null

    /**
     * extras go to the organizer as they are (e.g. extra_scroll_to_landscape).
     */
    fun open(extras: Bundle?, callback: IntentResultCallback?) {
        val locationManager = HostController.getInstance().model.locationManager
        val locationId = locationManager.getSelectedId() ?: "#home"
        val intent: Intent = ForecastIntents.createLandscapeOrganizerIntent(locationId)
        intent.putExtra(ForecastIntents.EXTRA_SELECTED_LANDSCAPE_ID, HostController.getInstance().landscapeManager.resolveLocation(locationId))
        intent.putExtra("openEnabled", true)
        if (extras != null) {
            intent.putExtras(extras)
        }
        Log2.log("LandscapeOrganizerController.open(), locationId=$locationId")
        this.callback = callback
        fragment.lockUi()
        fragment.startActivityForResult(intent, REQUEST_CODE)
    }

    fun openLandscapes(extras: Bundle?, callback: IntentResultCallback?) = open(extras, callback)

    fun openOrganizer(extras: Bundle?, callback: IntentResultCallback?) = open(extras, callback)

    /**
     * True when the result was the organizer's.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_CODE) return false
        fragment.unlockUi()
        val callback = this.callback
        this.callback = null
        if (resultCode == Activity.RESULT_OK && data != null) {
            val landscapeId = data.getStringExtra(ForecastIntents.EXTRA_SELECTED_LANDSCAPE_ID)
            val app = fragment.rootController
            if (landscapeId != null && app != null && !app.isPreloading()) {
                if (landscapeId == LandscapeIds.RANDOM) {
                    // "#random" names no landscape to open: it is bound, and the landscape it
                    // stands for is shown (and the next one prepared) as on the screen's resume
                    app.model.location.selectLandscape(landscapeId)
                    app.refreshLandscape(false)
                } else {
                    app.selectLandscape(landscapeId, true)
                }
            }
        }
        callback?.onResult(data ?: Intent())
        return true
    }

    companion object {
        const val REQUEST_CODE = MainFragment.REQUEST_LANDSCAPE_ORGANIZER
    }
}
