/*
 * Passes widget type 1 to the base screen and applies display options with only fontSection set.
 * showControls keeps its WidgetDisplayOptions default.
 */
package yo.widget.small;

import app.widget.WidgetConfigurationActivity;
import app.widget.WidgetDisplayOptions;

/**
 * Configuration screen of the mini widget, widget type 1.
 */
public class MiniWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public MiniWidgetConfigurationActivity() {
        super(1);
        WidgetDisplayOptions options = new WidgetDisplayOptions();
        options.fontSection = true;
        setSettings(options);
    }
}
