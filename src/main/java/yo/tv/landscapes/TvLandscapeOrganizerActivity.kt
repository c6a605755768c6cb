/*
 * Hosts the TV landscape organizer fragment and returns the user's result to whoever started this
 * activity. The fragment gets the launching intent's extras as its arguments. When the
 * activity-scoped LandscapeOrganizerViewModel publishes a result, its extras are copied into a new
 * Intent, set as RESULT_OK, and the activity finishes. The observer is registered on one of two
 * paths: after a newly created fragment fires onCreated, or directly in doCreate when the
 * container already holds a restored fragment.
 */
package yo.tv.landscapes

import aa.SingleFragmentActivity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import app.core.HostController
import app.config2.Log2
import tv.LandscapeOrganizerFragment2 as LandscapeOrganizerFragment
import rs.lib.mp.event.fromLambda
import app.actionmode.LandscapeOrganizerViewModel
import yo.app.R

class TvLandscapeOrganizerActivity : SingleFragmentActivity<LandscapeOrganizerFragment>(HostController.getInstance().controller, R.id.fragment_container) {
    override fun createFragment(savedInstanceState: Bundle?): LandscapeOrganizerFragment {
        val fragment = LandscapeOrganizerFragment()
        // Extras may be null, in which case the fragment simply gets no arguments.
        fragment.arguments = getIntent().extras
        fragment.onCreated.add(fromLambda {
            // The provider is scoped to the activity, so this is the same instance that later
            // calls reach and it survives configuration changes.
            val viewModel = ViewModelProviders.of(this).get(LandscapeOrganizerViewModel::class.java)
            viewModel.getResultState().observe(this) { landscapeExtras ->
                val intent: Intent = android.content.Intent()
                landscapeExtras.writeToIntent(intent)
                setResult(RESULT_OK, intent)
                finish()
            }
        })
        return fragment
    }

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.tv_landscape_organizer_activity)
        Log2.debug("TvLandscapeOrganizerActivity", "doCreate: %s", intent)

        // The fragment already exists (restored state), so subscribe right away
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) != null) {
            val viewModel = ViewModelProviders.of(this).get(LandscapeOrganizerViewModel::class.java)
            viewModel.getResultState().observe(this) { landscapeExtras ->
                val intent: Intent = android.content.Intent()
                landscapeExtras.writeToIntent(intent)
                setResult(RESULT_OK, intent)
                finish()
            }
        }
    }
}
