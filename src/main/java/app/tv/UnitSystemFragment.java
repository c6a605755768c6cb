/*
 * Shows the preset unit systems as one radio list labelled with each set's translated name, where
 * a row's id is its index in UNIT_SYSTEMS. A click only records the chosen system id. onStart
 * checks the row for the current system, and onStop saves the recorded id through
 * UnitFormatter.save.
 */
package app.tv;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import app.device2.Assertions;
import app.i18n.Localization;

import data.UnitFormatter;
import data.WeatherVariableSet;

import java.util.Arrays;
import java.util.List;

import app.res.DrawableLoader;

import yo.app.R;

@SuppressLint("NewApi")
public class UnitSystemFragment extends GuidedStepFragment {



	/**
	 * Array order fixes the row ids: row i stands for UNIT_SYSTEMS[i].
	 */
	private static final String[] UNIT_SYSTEMS = {"us", "metric", "uk", "finland", "russia" };

	private String selectedUnit;

	/**
	 * Runs in every onStop; with no click, selectedUnit still holds the id read in onStart, and
	 * that id is saved back.
	 */
	private void saveUnitSystem() {
		UnitFormatter.save(selectedUnit);
	}


	
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = Localization.translate("Unit system:");

		// Drops everything from the last colon in the translated label and trims it, so "Unit
		// system:" becomes "Unit system".
		int index = title.lastIndexOf(":");
		if (index != -1) {
			title = title.substring(0, index);
		}
		title = title.trim();
		return new GuidanceStylist.Guidance(Localization.translate(title), null, null, DrawableLoader.getDrawable(getActivity(), R.drawable.ic_volume_up_white_48dp));
	}

	
	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int index = (int)action.getId();
		selectedUnit = UNIT_SYSTEMS[index];
		
		super.onGuidedActionClicked(action);
	}


	@Override
	public void onStart() {
		super.onStart();
		// If the current id is not in UNIT_SYSTEMS, row 0 is checked, but the field still receives
		// the unknown id, which onStop then saves.
		String selectedUnit = UnitFormatter.getCurrent().getId();
		int index = Arrays.asList(UNIT_SYSTEMS).indexOf(selectedUnit);
		if (index == -1) {
			index = 0;
		}
		getActions().get(index).setChecked(true);
		this.selectedUnit = selectedUnit;
	}

	@Override
	public void onStop() {
		super.onStop();
		saveUnitSystem();
	}




	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		
		selectedUnit = UnitFormatter.getCurrent().getId();
		for (int i = 0; i < UNIT_SYSTEMS.length; i++) {
			String key = UNIT_SYSTEMS[i];
			WeatherVariableSet set = UnitFormatter.getSet(key);
			String label = Localization.translate(set.getName());
			GuidedAction guide = new GuidedAction.Builder(getActivity()).id(i).title(label).checkSetId(1).build();
			boolean match = Assertions.areEqual(key, selectedUnit);
			if (match) {
				guide.setChecked(true);
			}
			actions.add(guide);
		}
		super.onCreateActions(actions, savedInstanceState);
	}


	
}
