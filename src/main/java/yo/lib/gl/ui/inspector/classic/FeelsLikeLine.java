/*
 * Shows the feels-like temperature in one text field, created once on attach. Each update reads
 * the current weather and shows the formatted value only when weather exists.
 */
package yo.lib.gl.ui.inspector.classic;

import app.font.TextField;
import weather.CurrentWeather;
import weather.WeatherFormatter;

import rs.lib.mp.pixi.DisplayObject;

public class FeelsLikeLine extends TabletInspectorLine {
    private TextField myTxt;

    private void updateColor() {
        myTxt.setColor(myHost.getTextColor());
        myTxt.setAlpha(myHost.getTextAlpha());
    }

    @Override
    public void doAttach() {
        if (myTxt != null) return;
        myTxt = new TextField(myHost.fontStyle);
        myTxt.align = 0;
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
        boolean isVisible = weather.hasWeather;
        // Hidden when there is no weather, keeping its old text; doLayout skips hidden lines when
        // counting rows.
        myTxt.setVisible(isVisible);
        if (isVisible) {
            myTxt.setText(WeatherFormatter.formatFeelsLike(weather));
        }
        updateColor();
    }

}
