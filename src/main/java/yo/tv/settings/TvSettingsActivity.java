/*
 * Shows the TV settings as guided-step fragments under the activity's content view, and adds the
 * root settings fragment only after the shared model has loaded. Back is swallowed while the
 * current step is a BaseSettingsFragment whose isAvailable() returns true.
 */
package yo.tv.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepFragment;

import app.core.HostController;

import app.tv.MainSettingsFragment;
import app.tv.BaseSettingsFragment;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TvSettingsActivity extends Activity {
	private boolean destroyed;

	private void setupFragment(Bundle savedInstanceState) {
		// The model load can finish after the activity is destroyed; the flag set in onDestroy
		// stops a fragment from being added then.
		if (destroyed) return;

		// On recreation the fragment manager restores the existing steps, so the root is added
		// only on a fresh start.
		if (savedInstanceState == null) {
			GuidedStepFragment.addAsRoot(this, new MainSettingsFragment(), android.R.id.content);
		}
	}

	@Override
	public void onBackPressed() {
		GuidedStepFragment fragment = GuidedStepFragment.getCurrentGuidedStepFragment(getFragmentManager());

		if (fragment == null) {
			super.onBackPressed();
			return;
		}

		if ((fragment instanceof BaseSettingsFragment) && ((BaseSettingsFragment)fragment).isAvailable()) {
			return;
		}

		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fragment setup is deferred to the model-load callback; the saved state is captured so
		// that callback can tell a fresh start from a restore.
		HostController.getInstance().loadModelWith(() -> TvSettingsActivity.this.setupFragment(savedInstanceState));
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}
}
