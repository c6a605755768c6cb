/*
 * Shows the current air temperature as a single text field styled with the host's temperature
 * font. Each update formats the moment model's weather and then reapplies the host's colour and
 * alpha.
 */
package yo.lib.gl.ui.inspector.phone;

import weather.WeatherFormatter;

import app.font.TextField;

import rs.lib.mp.pixi.DisplayObject;

public class TemperaturePart extends PhoneInspectorPart {
	public TextField myTxt;

	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public void doAttach() {
		if (myTxt != null) return;
		// Unlike the other text parts, this one builds its field from the larger temperature font
		// style instead of the host's simple text field.
		myTxt = new TextField(myHost.temperatureFontStyle);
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
		String text = WeatherFormatter.formatWeatherTemperature(myHost.getMomentModel().weather, false, false);
		myTxt.setText(text);
		updateColor();
	}
}
