/*
 * Shows the current weather temperature as one text field in the host's temperature font. The
 * field is built on the first attach and rewritten, with its color, on each update.
 */
package yo.lib.gl.ui.inspector.classic;

import app.font.TextField;

import rs.lib.mp.pixi.DisplayObject;

import weather.CurrentWeather;
import weather.WeatherFormatter;

public class TemperatureLine extends TabletInspectorLine {
    private TextField myTxt;

    private void updateColor() {
        this.myTxt.setColor(this.myHost.getTextColor());
        this.myTxt.setAlpha(this.myHost.getTextAlpha());
    }

    public void doAttach() {
        if (this.myTxt != null) {
            return;
        }
        this.myTxt = new TextField(this.myHost.temperatureFontStyle);
    }

    public void doDetach() {
    }

    public DisplayObject getView() {
        return this.myTxt;
    }

    public void onSchemeChange() {
        updateColor();
    }

    public void update() {
        CurrentWeather weather = this.myHost.getMomentModel().weather;
        // Unlike the other rows, this text is never hidden, so whatever the formatter returns is
        // shown.
        String txt = WeatherFormatter.formatWeatherTemperature(weather, false, false);
        this.myTxt.setText(txt);

        updateColor();
    }

}
