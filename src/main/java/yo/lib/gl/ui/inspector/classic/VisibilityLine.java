/*
 * Shows the visibility formatter's text while weather is loaded and hides the field otherwise. The
 * field is built once, on the first attach.
 */
package yo.lib.gl.ui.inspector.classic;

import app.font.TextField;

import rs.lib.mp.pixi.DisplayObject;

import weather.CurrentWeather;
import weather.WeatherFormatter;

public class VisibilityLine extends TabletInspectorLine {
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
        boolean isVisible = weather.hasWeather;
        this.myTxt.setVisible(isVisible);
        // When weather is missing, the old text stays in the field but is hidden.
        if (isVisible) {
            String txt = WeatherFormatter.formatVisibility(weather);
            this.myTxt.setText(txt);
        }

        // The color is reapplied even while the field is hidden, so it is current when the field
        // shows again.
        updateColor();
    }

}
