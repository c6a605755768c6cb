/*
 * Shows the water temperature as a text field that is visible only when weather is present and a
 * water value exists. Each update sets the text, then the visibility, then the colour.
 */
package yo.lib.gl.ui.inspector.phone;

import weather.CurrentWeather;
import weather.WeatherFormatter;

import app.data2.FloatEntity;
import app.font.TextField;
import app.i18n.Localization;

import rs.lib.mp.pixi.DisplayObject;

public class WaterPart extends PhoneInspectorPart {
	private TextField myTxt;

	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public void doAttach() {
		if (myTxt != null) return;
		myTxt = myHost.createSimpleTextField("[water]");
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
		FloatEntity temperature = weather.water.value;
		// When either condition fails the field is hidden and its previous text is left in place.
		boolean visible = (weather.hasWeather && temperature.hasValue());
		if (visible) {
			// The temperature is formatted against the whole weather object so it uses the same
			// units as other weather readings.
			String text = Localization.translate("Water") + " " + WeatherFormatter.formatTemperatureFrom(weather, temperature, false, false);
			myTxt.setText(text);
		}
		myTxt.setVisible(visible);
		updateColor();
	}
}
