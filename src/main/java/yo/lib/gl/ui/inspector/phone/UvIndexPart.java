/*
 * Shows the UV index as a text field that is hidden whenever the weather has no UV value. Update
 * decides visibility first and only rewrites the text when it is shown.
 */
package yo.lib.gl.ui.inspector.phone;

import app.font.TextField;

import app.i18n.Localization;

import weather.CurrentWeather;

import rs.lib.mp.pixi.DisplayObject;

public class UvIndexPart extends PhoneInspectorPart {
	private TextField myTxt;

	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public void doAttach() {
		if (myTxt != null) return;
		myTxt = myHost.createSimpleTextField("[uvIndex]");
	}

	@Override
	public void doDetach() {

	}

	@Override
	public DisplayObject getView() {
		return myTxt;
	}

	@Override
	public void onSchemeChange() {
		updateColor();
	}

	@Override
	public void update() {
		CurrentWeather weather = myHost.getMomentModel().weather;
		// Both the weather-present flag and the index's own value flag must be set; otherwise the
		// field is hidden and keeps its old text.
		boolean visible = (weather.hasWeather && weather.ultraVioletIndex.hasValue());
		myTxt.setVisible(visible);
		if (visible) {
			int uvi = weather.ultraVioletIndex.getValue();
			// For an index of 5 this gives the translated label followed by " 5".
			String s = Localization.translate("UV index") + " " + uvi;
			myTxt.setText(s);
		}
		updateColor();
	}
}
