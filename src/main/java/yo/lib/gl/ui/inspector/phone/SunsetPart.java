/*
 * Shows the sunset time in the phone inspector as a sun icon with text, built once on the first
 * attach. Each update reads the set time from the host's moment model, formats it or falls back to
 * a translated word, then reapplies the host's text colour and alpha.
 */
package yo.lib.gl.ui.inspector.phone;

import app.datetime.ClockFormatter;

import app.font.TextField;

import rs.lib.android.bitmap.Texture;

import app.i18n.Localization;

import java.util.Locale;

import rs.lib.gl.ui.TextLabel;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.pixi.TextureQuad;

import yo.lib.mp.gl.core.CoreGlView;

public class SunsetPart extends PhoneInspectorPart {
	private TextLabel myLabel;

	private void updateColor() {
		myLabel.setColorLight(myHost.getTextColor());
		myLabel.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public void doAttach() {
		// Returning early keeps the first label, so repeated attaches never stack new views.
		if (myLabel != null) return;
		float scale = 4 * Stage.Companion.getInstance().getUiManager().scale;
		TextField txt = myHost.createSimpleTextField("[sunset]");
		TextureQuad quad = CoreGlView.getThreadInstance().uiAtlas.requireRegion("sunset");
		myLabel = new TextLabel(quad, txt);
		myLabel.setGap(scale);
		quad.setFiltering(2);
	}

	@Override
	public void doDetach() {
	}

	@Override
	public DisplayObject getView() {
		return myLabel;
	}

	@Override
	public void onSchemeChange() {
		updateColor();
	}

	@Override
	public void update() {
		long value = myHost.getMomentModel().day.getSunRiseSet().getSetTime();
		String text;
		// A set time of 0 means there is no sunset that day, so the lower-cased translation is
		// shown in place of a clock time.
		if (value != 0) {
			text = ClockFormatter.getInstance().formatTime(value, false, true);
		} else {
			// sun is always above or below the horizon
			text = Localization.translate("Absent").toLowerCase(Locale.getDefault());
		}
		myLabel.getTxt().setText(text);
		updateColor();
	}
}
