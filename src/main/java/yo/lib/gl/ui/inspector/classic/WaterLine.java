/*
 * Shows the translated "Water" label followed by the weather's water amount, formatted through the
 * temperature formatter. The field is shown only when weather is loaded and that value exists.
 */
package yo.lib.gl.ui.inspector.classic;

import app.data2.FloatEntity;
import app.font.TextField;
import app.i18n.Localization;

import rs.lib.mp.pixi.DisplayObject;

import weather.CurrentWeather;
import weather.WeatherFormatter;

public class WaterLine extends TabletInspectorLine {
    private TextField myTxt;

    private void updateColor() {
        this.myTxt.setColor(this.myHost.getTextColor());
        this.myTxt.setAlpha(this.myHost.getTextAlpha());
    }

    public void doAttach() {
        if (this.myTxt != null) {
            return;
        }
        this.myTxt = new TextField(this.myHost.fontStyle);
        this.myTxt.align = 0;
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
        FloatEntity val = weather.water.amount;
        boolean isDefined = (weather.hasWeather) && (val.hasValue());
        // The text is written only when the value is defined; otherwise the field is hidden and
        // keeps its previous text.
        if (isDefined) {
            String label = Localization.translate("Water");
            String txt = label + " " + WeatherFormatter.formatTemperatureFrom(weather, val, false, false);
            this.myTxt.setText(txt);
        }
        this.myTxt.setVisible(isDefined);

        // The color is reapplied on every update, whether or not the field shows.
        updateColor();
    }

}
