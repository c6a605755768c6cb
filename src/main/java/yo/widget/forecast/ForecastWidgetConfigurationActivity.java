/*
 * Passes widget type 3 to the base screen and applies display options with only showControls set.
 * fontSection keeps the default from WidgetDisplayOptions.
 */
package yo.widget.forecast;

import app.widget.WidgetConfigurationActivity;
import app.widget.WidgetDisplayOptions;

/**
 * Configuration screen of the forecast widget, widget type 3.
 */
public class ForecastWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public ForecastWidgetConfigurationActivity() {
        super(3);
        WidgetDisplayOptions options = new WidgetDisplayOptions();
        options.showControls = true;
        setSettings(options);
    }
}
