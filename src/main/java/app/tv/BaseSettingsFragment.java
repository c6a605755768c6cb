package app.tv;

import android.app.Activity;

import androidx.leanback.app.GuidedStepFragment;

import yo.tv.settings.TvSettingsActivity;

public abstract class BaseSettingsFragment extends GuidedStepFragment {
	
	public BaseSettingsFragment() {
	}

	abstract public boolean isAvailable();

	/** The empty id and null both mean the default provider; either gives null. */
	protected static String providerIdOrNull(String id) {
		return "".equals(id) ? null : id;
	}

	protected void popSettingsStack() {
		Activity activity = getActivity();
		// Pops only when hosted by TvSettingsActivity; otherwise it does nothing.
		if (activity instanceof TvSettingsActivity) {
			TvSettingsActivity a = (TvSettingsActivity)activity;
			a.getFragmentManager().popBackStack();
		}
		
	}
}
