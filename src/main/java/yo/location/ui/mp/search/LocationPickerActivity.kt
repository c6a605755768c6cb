/*
 * Settings screen that hosts the location search fragment in picker mode and returns the chosen
 * location to its caller. createFragment subscribes to the fragment's view model. A selection
 * event may launch an external intent whose result goes back to the fragment. A result event saves
 * the key as recent and finishes with a locationId extra.
 */
package yo.location.ui.mp.search

import settings.SettingsBaseActivity

import app.locationsearch.LocationSearchFragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import app.config.AppRegistry
import app.config.StartupTasks

import activityresult.PermissionResultController

import app.alarms.IntentFactory

import app.request.IntentParams

import app.res.LayoutIds
import app.weather.list.ViewIds

class LocationPickerActivity : SettingsBaseActivity<LocationSearchFragment?>(StartupTasks.createStartupTask(), ViewIds.locationPickerContainer) {

    private lateinit var activityResultController: PermissionResultController
    private fun startResultIntent(b: IntentParams) {
        // Only a flags value of 13 launches anything, and 13 is also the request code handed to
        // the fragment.
        if (b.flags == 13) {
            val intent = IntentFactory.createIntent()
            // The consumer is registered before launch, so it is in place when the result arrives.
            activityResultController.resultConsumer.accept { result ->
                if (result != null) {
                    val fragment = fragment as LocationSearchFragment?
                    fragment?.onActivityResult(13, result.resultCode, result.data)
                }
            }
            activityResultController.launch(this, intent)
        }
    }

    private fun saveRecentLocation(s: String?, z: Boolean) {
        // Null, empty and already-recent keys are skipped; a new key is added and flushed
        // immediately.
        if (s == null || s.isEmpty()) return
        // don't save #home position
        if (z) return
        val control = AppRegistry.billing
        if (control.getRecentLocations().contains(s)) return
        control.addRecent(s)
        control.flushPendingUpdate()
    }

    override fun handleBackPressed() {
        val fragment = this.fragment
        // The fragment gets the back press first; the activity closes only if it declines. The
        // transition animation is suppressed either way.
        if (fragment == null || !fragment.handleBackPressed()) {
            super.onBackPressed()
        }
        overridePendingTransition(0, 0)
    }

    protected override fun onCreateContent(savedInstanceState: Bundle?) {
        setContentView(LayoutIds.locationPickerActivity)
        activityResultController = PermissionResultController()
    }

    protected override fun createFragment(savedInstanceState: Bundle?): LocationSearchFragment {
        val fragment = LocationSearchFragment.newPickerInstance()
        val viewModel = fragment.viewModel
        viewModel.selectionEvent.accept { b ->
            if (b != null) {
                startResultIntent(b)
            }
        }
        viewModel.resultEvent.accept { b ->
            val b = b ?: throw IllegalStateException("Required value was null.")
            saveRecentLocation(b.key, b.strict)
            val intent = Intent()
            /**
             * resolved placeId or #home keyword
             */
            intent.putExtra("locationId", if (b.strict) "#home" else b.key)
            setResult(Activity.RESULT_OK, intent)
            // An empty key replaces the OK result set above with RESULT_CANCELED, and the activity
            // still finishes.
            if (TextUtils.isEmpty(b.key)) {
                setResult(Activity.RESULT_CANCELED)
            }
            finish()
            overridePendingTransition(0, 0)
        }
        return fragment
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results the controller claims stop here; all others go to the default handling.
        if (activityResultController.handleActivityResult(requestCode, resultCode, data)) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {

    }
}
