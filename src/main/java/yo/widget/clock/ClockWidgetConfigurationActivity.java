/*
 * Passes widget type 5 to the base configuration screen. It then turns on the font section and the
 * controls in a new WidgetDisplayOptions and applies it through setSettings.
 */
package yo.widget.clock;

import app.widget.WidgetConfigurationActivity;
import app.widget.WidgetDisplayOptions;

/**
 * Configuration screen of the clock widget, widget type 5.
 */
public class ClockWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public ClockWidgetConfigurationActivity() {
        super(5);
        WidgetDisplayOptions options = new WidgetDisplayOptions();
        options.fontSection = true;
        options.showControls = true;
        setSettings(options);
    }
}
