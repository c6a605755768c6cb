package yo.widget.small;

import app.widget.WidgetConfigurationActivity;

/**
 * Configuration screen of the nano widget, widget type 2.
 */
public class NanoWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public NanoWidgetConfigurationActivity() {
        super(2);
    }
}
