package yo.widget.forecast;

import app.widget.WidgetConfigurationActivity;

/**
 * Configuration screen of the forecast widget, widget type 3.
 */
public class ForecastWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public ForecastWidgetConfigurationActivity() {
        super(3);
    }
}
