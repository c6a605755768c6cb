/*
 * Shows humidity in one text field, created once on attach. Each update reads the current weather
 * and shows the formatted value only when weather exists.
 */
package yo.lib.gl.ui.inspector.classic;

import app.font.TextField;
import weather.CurrentWeather;
import weather.WeatherFormatter;

import rs.lib.mp.pixi.DisplayObject;

public class HumidityLine extends TabletInspectorLine {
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
        // Without weather the text is left as it was and the field is hidden, so doLayout gives it
        // no row.
        if (isVisible) {
            myTxt.setText(WeatherFormatter.formatHumidity(weather));
        }
        myTxt.setVisible(isVisible);
        updateColor();
    }

}
