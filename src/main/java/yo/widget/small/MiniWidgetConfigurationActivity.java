package yo.widget.small;

import app.widget.WidgetConfigurationActivity;

/**
 * Configuration screen of the mini widget, widget type 1.
 */
public class MiniWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public MiniWidgetConfigurationActivity() {
        super(1);
    }
}
