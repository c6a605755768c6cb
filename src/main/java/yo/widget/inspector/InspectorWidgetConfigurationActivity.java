/*
 * Passes widget type 4 to the base configuration screen. It then turns on the font section and the
 * controls in a new WidgetDisplayOptions and applies it through setSettings.
 */
package yo.widget.inspector;

import app.widget.WidgetConfigurationActivity;
import app.widget.WidgetDisplayOptions;

/**
 * Configuration screen of the inspector widget, widget type 4.
 */
public class InspectorWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public InspectorWidgetConfigurationActivity() {
        super(4);
        WidgetDisplayOptions options = new WidgetDisplayOptions();
        options.fontSection = true;
        options.showControls = true;
        setSettings(options);
    }
}
