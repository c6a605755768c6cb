/*
 * Lets the user pick one value for a single unit aspect, such as the temperature unit or the
 * pressure level, whose key arrives in the fragment arguments. onCreateActions reads that key and
 * builds one checkable row per option, with each row's id equal to the option's index. A click
 * records the chosen option and marks the selection as changed. onStart resets that flag and
 * re-checks the current value, and onStop writes the choice into the "custom" variable set and
 * saves it only when something was picked.
 */
package app.tv;

import android.os.Bundle;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import app.device2.Assertions;
import app.i18n.Localization;

import data.UnitFormatter;
import data.UnitKeys;
import data.UnitLabel;
import data.UnitOptions;
import data.WeatherVariableSet;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.res.DrawableLoader;

import yo.app.R;

public class LevelSelectionFragment extends GuidedStepFragment {
	
	/**
	 * Read from the arguments in onCreateActions; the key "pressureLevel" takes its own path in
	 * every method, while any other key is treated as a unit key.
	 */
	private String key;
	private String selectedValue;
	/**
	 * Row ids are indexes into this array, so a clicked id maps straight back to its option
	 * string.
	 */
	private String[] options;
	
	/**
	 * Cleared by onStart and set by a click, so onStop saves only when a row was picked while the
	 * fragment was started.
	 */
	private boolean changed = false;

	public static String aspectIdKey = "aspectId";
	
	
	public LevelSelectionFragment() {
	}
	
	private void saveSelection() {
		if (!changed) {
			return;
		}
		// The edit always goes into the "custom" set, whichever set is current, and that set is
		// then applied and saved under "custom".
		WeatherVariableSet set = UnitFormatter.getSet("custom");
		if (Assertions.areEqual(key, "pressureLevel")) {
			set.setPressureLevel(selectedValue);
		} else {
			set.setUnit(key, selectedValue);
		}
		set.apply();
		UnitFormatter.save("custom");
	}
	
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = UnitKeys.getTitle(key);
		return new GuidanceStylist.Guidance(Localization.translate(title), null, getString(R.string.app_name), DrawableLoader.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		// Ids were assigned as loop indexes in onCreateActions, so this index is valid in options.
		int index = (int)action.getId();
		selectedValue = options[index];
		changed = true;
		
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onStart() {
		super.onStart();
		changed = false;
		WeatherVariableSet set = UnitFormatter.getCurrent();
		if (Assertions.areEqual(key, "pressureLevel")) {
			selectedValue = set.getPressureLevel();
		} else {
			selectedValue = set.getUnit(key);
		}
		
		// If the stored value is not among the options, indexOf gives -1 and the first row is
		// checked instead; for example, a stored level "sea" with options {"sea", "location"}
		// gives index 0.
		int index = Arrays.asList(options).indexOf(selectedValue);
		if (index == -1) {
			index = 0;
		}
		getActions().get(index).setChecked(true);
	}

	@Override
	public void onStop() {
		super.onStop();
		saveSelection();
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		// The key must be read before anything else, because both the option list and the labels
		// depend on it.
		key = getArguments().getString(aspectIdKey);
		
		WeatherVariableSet set = UnitFormatter.getCurrent();
		if (Assertions.areEqual(key, "pressureLevel")) {
			selectedValue = set.getPressureLevel();
			options = new String[] {"sea", "location"};
		} else {
			selectedValue = set.getUnit(key);
			// Option order, and so row order and row ids, follows the key iteration order of the
			// returned map.
			Map<String, Object> map = UnitOptions.getInstance().getOptions(key);
			options = new String[map.size()];
			map.keySet().toArray(options);
			
		}

		for (int i = 0; i < options.length; i++) {
			String option = options[i];
			String label = null;
			if (Assertions.areEqual(key, "pressureLevel")) {
				String caption = "sea".equals(option) ? "Sea level" : "Location level";
				label = Localization.translate(caption);
			} else {
				label = UnitLabel.getKeyLabel(option);
			}
			// All rows share check set 1, so they behave as radio buttons and checking one
			// unchecks the others.
			GuidedAction guide = new GuidedAction.Builder(getActivity()).id(i).title(label).checkSetId(1).build();
			
			boolean match = Assertions.areEqual(option, selectedValue);
			if (match) {
				guide.setChecked(true);
			}
			actions.add(guide);
		}
		super.onCreateActions(actions, savedInstanceState);
	}


	
}
