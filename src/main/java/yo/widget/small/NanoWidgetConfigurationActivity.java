/*
 * Passes widget type 2 to the base screen and applies display options with only fontSection set.
 * showControls keeps its WidgetDisplayOptions default.
 */
package yo.widget.small;

import app.widget.WidgetConfigurationActivity;
import app.widget.WidgetDisplayOptions;

/**
 * Configuration screen of the nano widget, widget type 2.
 */
public class NanoWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public NanoWidgetConfigurationActivity() {
        super(2);
        WidgetDisplayOptions options = new WidgetDisplayOptions();
        options.fontSection = true;
        setSettings(options);
    }
}
