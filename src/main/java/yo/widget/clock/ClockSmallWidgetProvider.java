package yo.widget.clock;

import app.widget.WidgetProvider;

/**
 * Provider of the small clock widget, provider id 6.
 */
public class ClockSmallWidgetProvider extends WidgetProvider {
    public ClockSmallWidgetProvider() {
        super(6);
    }
}
