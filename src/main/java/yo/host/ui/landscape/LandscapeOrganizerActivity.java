/*
 * Hosts the landscape organizer fragment and turns the result it publishes into this activity's
 * result. A newly created fragment receives the launch extras. Once that fragment fires its ready
 * event, the activity observes the result state of the fragment's LandscapeOrganizerViewModel. If
 * a fragment is already present in the placeholder when doCreate runs, doCreate observes it
 * directly. Each published LandscapeExtras is written into an intent, its landscapeIndex is mapped
 * to a result code, and the activity finishes.
 */
package yo.host.ui.landscape;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import settings.SettingsBaseActivity;
import app.core.HostController;
import app.landscape5.LandscapeExtras;
import app.actionmode.LandscapeOrganizerViewModel;
import rs.lib.mp.event.EventListener;

import yo.app.R;

public class LandscapeOrganizerActivity extends SettingsBaseActivity<LandscapeOrganizerFragment> {

	/**
	 * Replaced on each observeResults call, so it holds the model of the last fragment observed.
	 */
	private LandscapeOrganizerViewModel viewModel;

	public LandscapeOrganizerActivity() {
		super(HostController.getInstance().mainContext, R.id.fragment_placeholder);
	}

	@Override
	protected void doCreate(Bundle savedInstanceState) {
		setContentView(R.layout.landscape_organizer_activity);
		// attach to a fragment that is already present
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
		if (fragment != null) {
			observeResults(fragment);
		}
	}

	@Override
	protected LandscapeOrganizerFragment createFragment(Bundle savedInstanceState) {
		LandscapeOrganizerFragment fragment = new LandscapeOrganizerFragment();
		fragment.setArguments(getIntent().getExtras());
		// Observation of the result is deferred until the fragment reports ready, via
		// onFragmentReady.
		fragment.getOnReady().add((EventListener<LandscapeOrganizerFragment>) readyFragment -> onFragmentReady(readyFragment));
		return fragment;
	}

	/** Back goes to the organizer first (it closes its menu or mode, else returns the result). */
	@Override
	protected void handleBackPressed() {
		Fragment fragment = getCurrentFragment();
		if (fragment instanceof LandscapeOrganizerFragment && ((LandscapeOrganizerFragment) fragment).onBackPressed()) return;
		super.handleBackPressed();
	}

	private void onFragmentReady (Fragment fragment) {
		observeResults(fragment);
	}

	private void onResultReceived (LandscapeExtras extras) {
		finishWithResult(extras);
	}

	private void observeResults (Fragment fragment) {
		// The model is scoped to the fragment, so the same instance is returned for as long as
		// that fragment lives.
		viewModel = ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel.class);
		// The fragment is the lifecycle owner, so results are delivered only while the fragment is
		// active, and the observer is dropped when it is destroyed.
		viewModel.getResultState().observe(fragment, (extras) -> {
			onResultReceived(extras);
		});
	}

	private void finishWithResult (LandscapeExtras extras) {
		Intent intent = new Intent();
		// The caller receives the extras in the intent as well as in the result code.
		extras.writeToIntent(intent);
		int code = toResultCode(extras);
		setResultAndFinish(code, intent);
	}

	/**
	 * landscapeIndex doubles as the result code. 10 maps to RESULT_OK (-1), 11 maps to
	 * RESULT_CANCELED (0), and any other value passes through unchanged; for example, 3 returns 3.
	 */
	private int toResultCode (LandscapeExtras extras) {
		int code = extras.landscapeIndex;
		if (code == 10) return RESULT_OK;
		if (code == 11) return RESULT_CANCELED;
		return code;

	}

	protected void setResultAndFinish (int code, Intent intent) {
		setResult(code, intent);
		finish();
	}
}
