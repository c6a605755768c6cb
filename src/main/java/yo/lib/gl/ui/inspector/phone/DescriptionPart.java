/*
 * Shows a description of the current weather in one text field, created once on attach and
 * refreshed with the host's text color and alpha on each update.
 */
package yo.lib.gl.ui.inspector.phone;

import weather.CurrentWeather;
import weather.WeatherFormatter;

import app.font.TextField;

import rs.lib.mp.pixi.DisplayObject;

public class DescriptionPart extends PhoneInspectorPart {

	private TextField myTxt;

	private void updateColor() {
		int c = myHost.getTextColor();
		float a = myHost.getTextAlpha();

		myTxt.setColor(c);
		myTxt.setAlpha(a);
	}

	public void doAttach() {
		if (myTxt != null) return;

		myTxt = myHost.createSimpleTextField("[description]");
	}

	public void doDetach() {

	}

	public DisplayObject getView() {
		return myTxt;
	}

	public void onSchemeChange() {
		updateColor();
	}

	public void update() {
		CurrentWeather weather = myHost.getMomentModel().weather;
		// The formatter receives the whole current-weather object and builds the description text
		// from it.
		myTxt.setText(WeatherFormatter.formatDescription(weather));
		updateColor();
	}

}
