/*
 * Fills a wind view with speed, gust, compass direction and units from the current weather,
 * choosing one of four layouts. With no weather or a wind description everything is hidden; calm
 * wind shows only the word for calm; variable direction hides the arrow and speed and puts the
 * speed into the units line; otherwise speed, arrow, direction and units are all shown. Update
 * ends by recolouring and invalidating the view so its layout runs again.
 */
package yo.lib.gl.ui.inspector.phone;

import data.UnitFormatter;
import data.UnitLabel;

import app.config2.Dispatcher;
import app.config2.ErrorReporter;

import app.device2.Assertions;

import app.i18n.Localization;

import app.precipitation.GustData;
import app.precipitation.Wind;

import weather.CurrentWeather;
import weather.WeatherFormatter;

import rs.lib.mp.pixi.DisplayObject;

public class WindPart extends PhoneInspectorPart {
	public WindView myView;

	private void updateColor() {
		int color = myHost.getTextColor();
		float alpha = myHost.getTextAlpha();
		// The arrow image is always tinted white and only its alpha follows the host scheme.
		myView.arrow.getImage().setColor(0xffffff);
		myView.arrow.getImage().setAlpha(alpha);
		myView.speedTxt.setColor(color);
		myView.speedTxt.setAlpha(alpha);
		myView.stateTxt.setColor(color);
		myView.stateTxt.setAlpha(alpha);
		myView.unitsTxt.setColor(color);
		myView.unitsTxt.setAlpha(alpha);
	}

	@Override
	public void doAttach() {
		if (myView != null) return;
		myView = new WindView(myHost);
	}

	@Override
	public void doDetach() {

	}

	@Override
	public DisplayObject getView() {
		return myView;
	}

	@Override
	public void onSchemeChange() {
		updateColor();
	}

	@Override
	public void update() {
		CurrentWeather weather = myHost.getMomentModel().weather;
		Wind wind = weather.wind;
		float speedValue = wind.speed.getValue();
		boolean showArrow = true;

		// A description on the wind or missing weather hides all three text fields and the arrow.
		if (wind.description != null || !weather.hasWeather) {
			myView.speedTxt.setVisible(false);
			myView.stateTxt.setVisible(false);
			myView.unitsTxt.setVisible(false);
			showArrow = false;
		} else {
			myView.stateTxt.setVisible(true);
			if (wind.speed.calm) {
				showArrow = false;
				myView.speedTxt.setVisible(false);
				myView.unitsTxt.setVisible(false);
				myView.stateTxt.setText(Localization.translate("Calm"));
			} else {
				String speedText;
				// A NaN speed is reported through the dispatcher, which runs the logging later,
				// and the speed text falls back to empty.
				if (!Float.isNaN(speedValue)) {
					speedText = UnitFormatter.format("wind_speed", Math.abs(speedValue), false);
				} else {
					Dispatcher.getInstance().post(() -> {
                        ErrorReporter.log("wind", wind.toString());
                        ErrorReporter.reportError(new IllegalStateException("windSpeed is NaN"));
                        return null;
                    });
					speedText = "";
				}

				float gustMax = wind.gust.getValue();
				// Gust is added only when it differs from the speed by more than 0.01; for speed 5
				// and gust 8 the text becomes "5-8".
				if (!Float.isNaN(gustMax) && Math.abs(Math.abs(speedValue) - Math.abs(gustMax)) > 0.01) {
					String gustText = UnitFormatter.format("wind_speed", Math.abs(gustMax), false);
					// The formatted strings are compared too, because values that differ slightly
					// can round to the same text.
					if (!Assertions.isEqual(gustText, speedText)) {
						// we do not want just to show 10 - 10
						speedText += "-" + gustText;
					}
				}

				String windUnit = UnitFormatter.getInstance().getUnit("wind_speed");
				GustData gustData = wind.direction;
				if (!gustData.variable) {
					float direction = gustData.getValue();
					double azimut = direction;
					// Degrees are turned into radians for the arrow: a direction of 90 gives π/2.
					double angleInRadians = azimut * Math.PI / 180;
					myView.arrow.setDirection((float)angleInRadians);
					myView.unitsTxt.setText(UnitLabel.getLabel(windUnit));
					myView.unitsTxt.setVisible(true);
					myView.stateTxt.setText(WeatherFormatter.formatCompassDirection(direction, true, false));
					myView.speedTxt.setText(speedText);
					myView.speedTxt.setVisible(true);
				} else {
					showArrow = false;
					myView.speedTxt.setVisible(false);
					// The variable case hides the speed field, so the speed text is joined onto
					// the units line instead.
					myView.unitsTxt.setText(speedText + " "  + UnitLabel.getLabel(windUnit));
					myView.stateTxt.setText(Localization.translate("Variable"));
				}
			}
		}

		myView.arrow.setVisible(showArrow);
		updateColor();
		// Invalidating makes the view lay itself out again, since visibilities and widths may have
		// changed.
		myView.invalidate();
	}
}
