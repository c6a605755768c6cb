/*
 * Shows the formatted feels-like temperature of the current weather in one text field, created
 * once on attach and refreshed with the host's color and alpha on each update.
 */
package yo.lib.gl.ui.inspector.phone;

import weather.CurrentWeather;
import weather.WeatherFormatter;

import app.font.TextField;

import rs.lib.mp.pixi.DisplayObject;

public class FeelsLikePart extends PhoneInspectorPart {

	private TextField myTxt;

	private void updateColor() {
		int c = myHost.getTextColor();
		float a = myHost.getTextAlpha();

		myTxt.setColor(c);
		myTxt.setAlpha(a);
	}

	public void doAttach() {
		if (myTxt != null) return;

		myTxt = myHost.createSimpleTextField("[feelsLike]");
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
		CurrentWeather current = myHost.getMomentModel().weather;
		String text = WeatherFormatter.formatFeelsLike(current);
		myTxt.setText(text);
		// The color is applied again after the text is set, so the scheme's color and alpha are
		// restored on each refresh.
		updateColor();
	}

}
