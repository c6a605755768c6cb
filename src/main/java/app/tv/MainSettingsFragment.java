/*
 * Builds the top-level TV settings menu, with rows for daydream, units, weather and sound, each
 * carrying a fixed numeric id. A click is dispatched by that id either to the system daydream
 * screen or to a nested guided step for units, weather or volume. onStart rewrites the row
 * descriptions, so values changed in a nested step appear when the user comes back. The daydream
 * row is left out for the Amazon store and for Amazon devices when debug flags are enabled.
 */
package app.tv;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import app.alarms.DeviceUtils;
import app.config.AppRegistry;
import app.config.StoreType;
import app.config2.DebugFlags;
import app.config2.ThrowableUtil;
import app.device2.Assertions;
import app.i18n.Localization;
import app.main.PressureText;
import app.settings2.SoundOptions;

import app.config2.Log2;

import app.res.DrawableLoader;

import weather.WeatherManager;

import java.util.List;

import yo.app.R;

@SuppressLint("NewApi")
public class MainSettingsFragment extends GuidedStepFragment {


	/**
	 * Volume is a fraction scaled to percent and truncated by the int cast; for example, 0.456
	 * becomes 45.6 and is shown as "45%".
	 */
	private String formatVolume() {
		return (int)(SoundOptions.getVolume() * 100) + "%";
	}
	
	/**
	 * Stays null when the daydream row is skipped in onCreateActions.
	 */
	private GuidedAction daydreamItem;


	private GuidedAction unitsItem;


	private String getUnitsSummary() {
		return PressureText.getPressureDescription();
	}


	private GuidedAction weatherItem;


	private GuidedAction soundItem;


	/**
	 * Joins the two effective provider labels as "current / forecast"; a null id is shown as the
	 * translated "Default" through formatWeatherLabel.
	 */
	private String getWeatherSummary() {
		String weatherId = WeatherManager.getEffectiveProviderId("current");
		String forecastId = WeatherManager.getEffectiveProviderId("forecast");
		return WeatherFragment.formatWeatherLabel(weatherId) + " / " + WeatherFragment.formatWeatherLabel(forecastId);
	}

	/**
	 * Opens the system TV settings daydream screen by its explicit component name. If the launch
	 * fails with ActivityNotFoundException, a short "Error" toast is shown; any other exception is
	 * logged and DaydreamGuidanceFragment is shown instead.
	 */
	private void openDaydreamSettings() {
		try {
			Intent intent = new Intent("android.intent.action.MAIN");
			intent.setClassName("com.android.tv.settings", "com.android.tv.settings.device.display.daydream.DaydreamActivity");
			// The resolvability check runs first; if the activity is missing, guidance is shown
			// instead of attempting the launch.
			if (!DeviceUtils.isIntentResolvable(getActivity(), intent)) {
				GuidedStepFragment.add(getFragmentManager(), new DaydreamGuidanceFragment());
				return;
			}
			getActivity().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log2.warning("TV Daydream activity not found");
			Toast.makeText(getActivity(), Localization.translate("Error"), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			// The log message carries the full stack trace text along with the exception string.
			Log2.error("TV Daydream activity crashed", e + ", trace...\n" + ThrowableUtil.getStackTraceString(e));
			GuidedStepFragment.add(getFragmentManager(), new DaydreamGuidanceFragment());
		}
	}

	private void showLocations() {
		Log2.debug("onLocations()");
	}

	private void openVolumeSettings() {
		GuidedStepFragment.add(getFragmentManager(), new VolumeFragment());
	}

	private void openUnitsSettings() {
		GuidedStepFragment.add(getFragmentManager(), new UnitsFragment());
	}

	private void openWeatherSettings() {
		GuidedStepFragment.add(getFragmentManager(), new WeatherFragment());
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = Localization.translate("Options");
		// If the translation comes back equal to the key "Options", the title falls back to
		// "Settings".
		if (title.equals("Options")) {
			title = "Settings";
		}
		return new GuidanceStylist.Guidance(title, null, getString(R.string.app_name), DrawableLoader.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int id = (int)action.getId();
		// These ids match the ones given to the rows in onCreateActions; rows are dispatched by
		// id, not by position.
		switch (id) {
		case 1:
			openDaydreamSettings();
			break;
		case 2:
			openUnitsSettings();
			break;
		case 3:
			openVolumeSettings();
			break;
		case 4:
			showLocations();
			break;
		case 5:
			openWeatherSettings();
			break;
		}
		
		// super is called after the dispatch for every id, including ids with no case.
		super.onGuidedActionClicked(action);
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		// unitsItem is always built in onCreateActions, so it needs no null check here; the
		// refresh picks up changes made in nested steps.
		unitsItem.setDescription(getUnitsSummary());
		if (weatherItem != null) {
			weatherItem.setDescription(getWeatherSummary());
		}
		if (soundItem != null) {
			soundItem.setDescription(formatVolume());
		}
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
	}



	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

		// The daydream row is skipped when debug flags are on and the device manufacturer is
		// "Amazon", or when the app store is AMAZON.
		boolean isSamsungAmazonHack = DebugFlags.enabled && Assertions.areEqual(Build.MANUFACTURER, "Amazon");
		if (!isSamsungAmazonHack && AppRegistry.store != StoreType.AMAZON) {
			daydreamItem = new GuidedAction.Builder(getActivity())
					.id(1L)
					.title(Localization.translate("Daydream"))
					.description(Localization.translate("Set As Daydream"))
					.build();
			actions.add(daydreamItem);
		}
		
		String unitsName = getUnitsSummary();
		unitsItem = new GuidedAction.Builder(getActivity())
				.id(2L)
				.title(Localization.translate("Units"))
				.description(unitsName)
				.build();
		actions.add(unitsItem);

		String weatherName = getWeatherSummary();
		// The weather row uses id 5 even though it sits before the sound row (id 3); only the id
		// matters for dispatch.
		weatherItem = new GuidedAction.Builder(getActivity())
				.id(5L)
				.title(Localization.translate("Weather"))
				.description(weatherName)
				.build();
		actions.add(weatherItem);
		
		
		String volumeName = formatVolume();
		soundItem = new GuidedAction.Builder(getActivity())
				.id(3L)
				.title(Localization.translate("Sound"))
				.description(volumeName)
				.build();
		actions.add(soundItem);
		super.onCreateActions(actions, savedInstanceState);
	}

	
}
