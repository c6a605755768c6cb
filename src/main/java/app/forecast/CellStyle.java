/*
 * Holds per-widget appearance settings used to style forecast cells. fromForecast copies config
 * and widget values into public fields, which the forecast controller then reads directly.
 */
package app.forecast;

import app.widget.WidgetInfo;
import app.widget.WidgetConfig;

public class CellStyle {
    public int conditionCode;
    public String description;
    public boolean hasData;
    public boolean isNight;
    public boolean isClearSky;
    public boolean hasPrecipitation;
    public float temperature;
    public int pressure;
    public int humidity;
    public int iconId;
    public boolean highlighted;

    /**
     * Each field is filled from the setting named here: conditionCode from the theme, pressure
     * from the text color, humidity from the background color, highlighted from the rounded-corner
     * flag. isClearSky is derived last and is true only for theme 1 or 3.
     */
    public static CellStyle fromForecast(WidgetConfig wprefs, WidgetInfo widget) {
        CellStyle result = new CellStyle();
        result.conditionCode = wprefs.theme;
        result.temperature = wprefs.getBackgroundAlpha();
        result.pressure = wprefs.textColor;
        result.humidity = wprefs.backgroundColor;
        result.description = wprefs.getIconSet();
        result.highlighted = wprefs.roundedCorners;
        result.iconId = widget.widgetId;
        result.isNight = widget.getShowControls();
        result.hasPrecipitation = wprefs.boldFont;
        result.hasData = true;
        result.isClearSky = result.conditionCode == 1 || result.conditionCode == 3;
        return result;
    }
}
