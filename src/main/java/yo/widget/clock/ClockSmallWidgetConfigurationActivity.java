package yo.widget.clock;

import app.widget.WidgetConfigurationActivity;

/**
 * Configuration screen of the small clock widget, widget type 6.
 */
public class ClockSmallWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public ClockSmallWidgetConfigurationActivity() {
        super(6);
    }
}
