package yo.widget.clock;

import app.widget.WidgetProvider;

/**
 * Provider of the clock widget, provider id 5.
 */
public class ClockWidgetProvider extends WidgetProvider {
    public ClockWidgetProvider() {
        super(5);
    }
}
