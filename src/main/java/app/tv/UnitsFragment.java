/*
 * Lists a unit system row (id 1) followed by one row per entry of UnitKeys.keys, whose ids come
 * from ITEM_IDS and whose descriptions show the current unit labels. A click opens
 * UnitSystemFragment for id 1, or a LevelSelectionFragment for the unit key that the row's id maps
 * to. onStart refreshes all descriptions from the current set when the user returns from those
 * steps. onStop applies the "custom" set and invalidates the writable Options.
 */
package app.tv;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import app.device2.Assertions;
import app.i18n.Localization;
import app.main.PressureText;

import data.UnitFormatter;
import data.UnitKeys;
import data.UnitLabel;
import data.WeatherVariableSet;

import java.util.List;

import app.res.DrawableLoader;

import yo.app.R;
import yo.lib.model.repository.Options;

@SuppressLint("NewApi")
public class UnitsFragment extends GuidedStepFragment {


	/**
	 * Ids for the rows built from UnitKeys.keys, in that order. The switch in
	 * onGuidedActionClicked maps ids 2 to 7 to key strings, so both must follow the same key
	 * order, and more than six keys would overrun this array.
	 */
	private static final int[] ITEM_IDS = new int[] {2, 3, 4, 5, 6, 7};
	private GuidedAction unitSystemItem;

	/**
	 * The key is passed under aspectIdKey, where LevelSelectionFragment reads it in
	 * onCreateActions.
	 */
	private void openUnitOption(String key) {
		FragmentManager fragmentManager = getFragmentManager();

		Bundle args = new Bundle();
		args.putString(LevelSelectionFragment.aspectIdKey, key);

		LevelSelectionFragment miniSettings = new LevelSelectionFragment();
		miniSettings.setArguments(args);

		GuidedStepFragment.add(fragmentManager, miniSettings);

	}

	/**
	 * Applies the "custom" set and then invalidates the writable Options instance.
	 */
	private void saveUnits() {
		WeatherVariableSet current = UnitFormatter.getSet("custom");
		current.apply();
		
		yo.lib.model.repository.Options.getWrite().invalidate();
	}


	/**
	 * Rewrites each unit row's description from the given set. For pressureLevel, "sea" shows "Sea
	 * level" and any other value shows "Location level"; for other keys, the unit id is turned
	 * into a label and then translated.
	 */
	private void updateItemValues(WeatherVariableSet set) {
		List<GuidedAction> actions = getActions();
		
		for (int i = 0; i < UnitKeys.keys.length; i++) {
			String key = UnitKeys.keys[i];
			// the unit system item comes first
			int actionIndex = i + 1;
			GuidedAction item = actions.get(actionIndex);
			String value;
			if (Assertions.areEqual(key, "pressureLevel")) {
				String caption = Assertions.areEqual(set.getPressureLevel(), "sea") ? "Sea level" : "Location level";
				value = Localization.translate(caption);
			} else {
				String uvalue = set.getUnit(key);
				uvalue = UnitLabel.getUnitLabel(uvalue);
				value = Localization.translate(uvalue);
			}
			item.setDescription(value);
		}
	}


	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = Localization.translate("Units");
		return new GuidanceStylist.Guidance(title, null, getString(R.string.app_name), DrawableLoader.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		FragmentManager fragmentManager = getFragmentManager();
		int id = (int)action.getId();
		switch (id) {
			case 1:
				GuidedStepFragment.add(fragmentManager, new UnitSystemFragment());
				break;
			case 2:
				openUnitOption("temperature");
				break;
			case 3:
				openUnitOption("wind_speed");
				break;
			case 4:
				openUnitOption("pressure");
				break;
			case 5:
				openUnitOption("pressureLevel");
				break;
			case 6:
				openUnitOption("distance");
				break;
			case 7:
				openUnitOption("rain_rate");
				break;
		}


		super.onGuidedActionClicked(action);
	}



	@Override
	public void onStart() {
		super.onStart();
		// Uses the same summary as the main menu, so both screens show the same text.
		String unitsName = getUnitsSummary();
		unitSystemItem.setDescription(unitsName);

		WeatherVariableSet set = UnitFormatter.getCurrent();
		updateItemValues(set);
	}


	@Override
	public void onStop() {
		super.onStop();
		saveUnits();
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}



	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		// Same trimming as in UnitSystemFragment: the text after the last colon is dropped and the
		// rest is trimmed, giving "Unit system".
		String unitSystemTitle = Localization.translate("Unit system:");

		int index = unitSystemTitle.lastIndexOf(":");
		if (index != -1) {
			unitSystemTitle = unitSystemTitle.substring(0, index);
		}
		unitSystemTitle = unitSystemTitle.trim();
		
		String unitsName = getUnitsSummary();
		unitSystemItem = new GuidedAction.Builder(getActivity())
				.id(1L)
				.title(Localization.translate(unitSystemTitle))
				.description(unitsName)
				.build();
		actions.add(unitSystemItem);
		
		WeatherVariableSet set = UnitFormatter.getCurrent();
		for (int i = 0; i < UnitKeys.keys.length; i++) {
			// Row i takes ITEM_IDS[i], keeping ids in step with the key order the click switch
			// expects.
			int id = ITEM_IDS[i];
			String captionKey = UnitKeys.labels[i];
			String key = UnitKeys.keys[i];
			String value;
			if (Assertions.areEqual(key, "pressureLevel")) {
				String caption = Assertions.areEqual(set.getPressureLevel(), "sea") ? "Sea level" : "Location level";
				value = Localization.translate(caption);
			} else {
				String uvalue = set.getUnit(key);
				uvalue = UnitLabel.getUnitLabel(uvalue);
				value = Localization.translate(uvalue);
			}
			actions.add(new GuidedAction.Builder(getActivity())
				.id(id)
				.title(Localization.translate(captionKey))
				.description(value)
				.build());
		}
		super.onCreateActions(actions, savedInstanceState);
	}



	/**
	 * The unit system summary is the pressure description text.
	 */
	private String getUnitsSummary() {
		return PressureText.getPressureDescription();
	}


}
