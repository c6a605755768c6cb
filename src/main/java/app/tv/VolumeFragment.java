/*
 * Offers eleven radio rows from 0% to 100% in steps of 10, where row i has id i; clicking a row
 * sets the sound volume to id / 10.
 */
package app.tv;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import app.i18n.Localization;
import app.settings2.SoundOptions;

import java.util.List;

import app.res.DrawableLoader;

import yo.app.R;

@SuppressLint("NewApi")
public class VolumeFragment extends GuidedStepFragment {


	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		
		return new GuidanceStylist.Guidance(Localization.translate("Sound"), null, null, DrawableLoader.getDrawable(getActivity(), R.drawable.ic_volume_up_white_48dp));
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int id = (int)action.getId();
		// For example, a row with id 7 sets the volume to 0.7.
		SoundOptions.setVolume(id / 10.0f);
		super.onGuidedActionClicked(action);
	}


	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

		// Volume is turned into percent so that dividing by 10 gives a row index; for example,
		// 0.37 gives 37, then 3.7, which rounds to 4 and checks "40%".
		float volume = SoundOptions.getVolume() * 100;
		for (int i = 0; i < 11; i++) {
			int floorValue = 10 * i;
			GuidedAction.Builder builder = new GuidedAction.Builder();
			String caption = (int)Math.floor(floorValue) + "%";
			GuidedAction action = builder.id(i).title(caption).checkSetId(1).build();
			float value = floorValue;
			// Only the row nearest to the current volume is checked, so a value between two
			// steps, such as 45%, checks one row.
			if (Math.round(volume / 10) == i) {
				action.setChecked(true);
			}
			actions.add(action);
		}
		
		super.onCreateActions(actions, savedInstanceState);
	}

}
