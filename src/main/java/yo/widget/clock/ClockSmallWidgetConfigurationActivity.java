/*
 * Passes widget type 6 to the base configuration screen. It then turns on the font section and the
 * controls in a new WidgetDisplayOptions and hands that to setSettings, all inside the
 * constructor.
 */
package yo.widget.clock;

import app.widget.WidgetConfigurationActivity;
import app.widget.WidgetDisplayOptions;

/**
 * Configuration screen of the small clock widget, widget type 6.
 */
public class ClockSmallWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public ClockSmallWidgetConfigurationActivity() {
        super(6);
        WidgetDisplayOptions options = new WidgetDisplayOptions();
        options.fontSection = true;
        options.showControls = true;
        setSettings(options);
    }
}
