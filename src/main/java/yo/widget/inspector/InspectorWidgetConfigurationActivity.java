package yo.widget.inspector;

import app.widget.WidgetConfigurationActivity;

/**
 * Configuration screen of the inspector widget, widget type 4.
 */
public class InspectorWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public InspectorWidgetConfigurationActivity() {
        super(4);
    }
}
