/*
 * Shows the current wind as one row in a layout container: a text field, a direction arrow and a
 * compass-direction text. doAttach builds these views once, and update and onSchemeChange use
 * them, so attach must come first. On each update the current weather's wind becomes one of four
 * things: an error message, "Calm", or speed (with a gust range when it differs) with a unit. A
 * direction is shown only when the wind has a fixed direction. The whole row is hidden when there
 * is no weather or the error is one the weather UI skips.
 */
package yo.lib.gl.ui.inspector.classic;

import layout.LayoutAlgorithm;

import data.UnitFormatter;
import data.UnitLabel;

import java.util.Locale;

import app.font.TextField;

import app.precipitation.Wind;

import rs.lib.gl.ui.LayoutContainer;
import rs.lib.mp.pixi.TextureQuad;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Stage;

import weather.CurrentWeather;
import weather.WeatherFormatter;

import app.i18n.Localization;

import yo.lib.gl.stage.AndroidYoStage;
import yo.lib.gl.ui.ArrowControl;
import yo.lib.gl.ui.weather.WeatherUi;
import yo.lib.mp.gl.core.CoreGlView;

public class WindLine extends TabletInspectorLine {

	private TextField myTxt;
	private ArrowControl myArrow;
	private LayoutContainer myContainer;

	/**
	 * Holds the compass direction text, made visible only when the wind direction is fixed.
	 */
	private TextField myStateTxt;

	public WindLine() {
	}

	private void updateColor() {
		int c = myHost.getTextColor();
		float a = myHost.getTextAlpha();
		// The arrow keeps a white tint whatever the scheme color is; only its alpha follows the
		// text alpha.
		myArrow.getImage().setColor(0xffffff);
		myArrow.getImage().setAlpha(a);
		myTxt.setColor(c);
		myTxt.setAlpha(a);

		myStateTxt.setColor(c);
		myStateTxt.setAlpha(a);
	}

	public void doAttach() {
		// Repeated attaches reuse the existing views instead of adding a second set.
		if (myContainer != null) return;
		float scale = Stage.Companion.getInstance().getUiManager().scale;
		LayoutAlgorithm layoutAlgorithm = new LayoutAlgorithm();
		layoutAlgorithm.setGap(7.5f * scale);
		layoutAlgorithm.setVerticalAlign(2);
		myContainer = new LayoutContainer(layoutAlgorithm);

		myTxt = new TextField(myHost.fontStyle);
		myTxt.align = 0;
        myContainer.addChild(myTxt);

        TextureQuad tq = CoreGlView.getThreadInstance().uiAtlas.requireRegion("arrow1");
        tq.setFiltering(2);
		myArrow = new ArrowControl(tq);
		// The arrow starts at 30 degrees until an update with a fixed direction rotates it.
		myArrow.setDirection((float) (Math.PI / 6));
		myContainer.addChild(myArrow);

		myStateTxt = new TextField(myHost.fontStyle);
		myStateTxt.align = 0;
		myContainer.addChild(myStateTxt);

	}

	public void doDetach() {

	}

	@Override
	public DisplayObject getView() {
		return myContainer;
	}

	public void onSchemeChange() {
		updateColor();
	}

	public void update() {
		WeatherUi weatherUi = AndroidYoStage.getThreadInstance().getWeatherUi();
		String headLabel = Localization.getString("Wind");
		CurrentWeather current = myHost.getMomentModel().weather;
		Wind wind = current.wind;
		float speed = wind.speed.getValue();
		
		boolean show = current.hasWeather;

		boolean showArrow = true;
		boolean arrowVisible = false;
		String text = "";
		String error = null;
		if (show) {
			error = wind.error;
			if (error != null) {
				// An error the weather UI skips hides the row; any other error replaces the text,
				// and the arrow stays hidden.
				if (!weatherUi.skip(error)) {
					text = weatherUi.formatErrorText(headLabel, error);
				} else {
					show = false;
				}
			showArrow = false;
			}
		}
		
		myContainer.setVisible(show);
		// Returns before the texts are touched, so a hidden row keeps its previous contents.
		if (!show) return;
		
		myStateTxt.setVisible(false);
		if (error == null) {
			if (wind.speed.calm) {
				text = headLabel + ":  " + Localization.getString("Calm");
			} else {
				String speedText = UnitFormatter.format("wind_speed", Math.abs(speed), false);
				float gust = wind.gust.getValue();
				if (!Float.isNaN(gust)) {
					// For example, speed 5 and gust 8 give "5-8", while gust 5.005 differs by no
					// more than 0.01 and shows only "5".
					if (Math.abs(Math.abs(speed) - Math.abs(gust)) > 0.01) {
						speedText = speedText + "-" + UnitFormatter.format("wind_speed", Math.abs(gust), false);
					}
				}

				String unitName = UnitFormatter.getInstance().getUnitName("wind_speed");
				text = headLabel + "  " + speedText + " " + UnitLabel.getLabel(unitName);
				myStateTxt.setVisible(false);
				if (wind.direction.variable) {
					text += " " + Localization.getString("Variable").toLowerCase(Locale.getDefault());
				} else {
					myStateTxt.setVisible(true);
					float direction = wind.direction.getValue();
					// Degrees become radians, so 90 turns the arrow by PI/2.
					if (showArrow) myArrow.setDirection((float)(direction * Math.PI / 180));
					// Drops the head label because the compass text beside the arrow carries the
					// direction.
					text = speedText + " " + UnitLabel.getLabel(unitName);
					myStateTxt.setText(WeatherFormatter.formatCompassDirection(direction, true, false));
					arrowVisible = showArrow;
				}
			}
		}
		myTxt.setText(text);
		myContainer.invalidate();
		myArrow.setVisible(arrowVisible);
		
		updateColor();

	}
}
