package yo.widget.clock;

import app.widget.WidgetConfigurationActivity;

/**
 * Configuration screen of the clock widget, widget type 5.
 */
public class ClockWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public ClockWidgetConfigurationActivity() {
        super(5);
    }
}
