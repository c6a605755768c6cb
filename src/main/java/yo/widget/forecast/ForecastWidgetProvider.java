package yo.widget.forecast;

import app.widget.WidgetProvider;

/**
 * Provider of the forecast widget, provider id 3.
 */
public class ForecastWidgetProvider extends WidgetProvider {
    public ForecastWidgetProvider() {
        super(3);
    }
}
