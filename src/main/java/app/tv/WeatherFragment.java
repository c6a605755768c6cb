/*
 * Shows two rows, current weather (id 1) and forecast (id 2); each opens its own provider
 * selection step. Each row's description is the effective provider's name and is filled in
 * onStart. While the fragment is started, a listener on WeatherManager.updateSignal refreshes
 * those names; it is added in onStart and removed in onStop.
 */
package app.tv;

import android.app.FragmentManager;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import app.device2.Assertions;
import app.i18n.Localization;

import java.util.List;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import app.res.DrawableLoader;

import weather.WeatherManager;

import yo.app.R;

public class WeatherFragment extends GuidedStepFragment {

	/**
	 * A null id means no specific provider and shows the translated "Default"; any other id is
	 * shown by its provider name from WeatherManager.
	 */
	public static String formatWeatherLabel(String weatherId) {
		if (Assertions.areEqual(weatherId, null)) return Localization.translate("Default");
		return WeatherManager.getProviderName(weatherId);
	}


	public WeatherFragment() {
	}


	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = Localization.translate("Weather");
		return new GuidanceStylist.Guidance(title, null, getString(R.string.app_name), DrawableLoader.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int id = (int)action.getId();
		switch (id) {
			case 1:
				openCurrentWeather();
				break;
			case 2:
				openForecast();
				break;
			// Only ids without a case reach super; clicks on rows 1 and 2 do not call it.
			default:
				super.onGuidedActionClicked(action);
				break;
		}
	}

	private void openCurrentWeather() {
		FragmentManager fragmentManager = getFragmentManager();
		GuidedStepFragment.add(fragmentManager, new ProviderSelectionFragment());
	}

	private void openForecast() {
		FragmentManager fragmentManager = getFragmentManager();
		GuidedStepFragment.add(fragmentManager, new ForecastSelectionFragment());
	}

	@Override
	public void onStart() {
		super.onStart();
		refreshWeatherValues();
		WeatherManager.updateSignal.add(weatherListener);
	}


	@Override
	public void onStop() {
		// Removed before super.onStop, pairing with the add in onStart, so the listener is
		// registered only while the fragment is started.
		WeatherManager.updateSignal.remove(weatherListener);
		super.onStop();
	}
	

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		actions.add(new GuidedAction.Builder(getActivity())
				.id(1L)
				.title(Localization.translate("Current weather"))
				.description("")
				.build());
		actions.add(new GuidedAction.Builder(getActivity())
				.id(2L)
				.title(Localization.translate("Weather forecast"))
				.description("")
				.build());
		
		super.onCreateActions(actions, savedInstanceState);
	}


	/**
	 * Kept in a field so the same listener instance is passed to both add and remove.
	 */
	private EventListener<Event> weatherListener = this::onWeatherChanged;


	private void onWeatherChanged(Event event) {
		refreshWeatherValues();
	}

	/**
	 * Rows are matched by id, not by position, and rows with other ids are skipped.
	 */
	private void refreshWeatherValues() {
		List<GuidedAction> actions = getActions();
		for (int i = 0; i < actions.size(); i++) {
			GuidedAction action = actions.get(i);
			String weatherId = null;
			if (action.getId() == 1) {
				weatherId = WeatherManager.getEffectiveProviderId("current");
			} else if (action.getId() == 2) {
				weatherId = WeatherManager.getEffectiveProviderId("forecast");
			} else {
				continue;
			}
			action.setDescription(formatWeatherLabel(weatherId));
		}
	}
}
