package yo.widget.small;

import app.widget.WidgetProvider;

/**
 * Provider of the nano widget, provider id 2.
 */
public class NanoWidgetProvider extends WidgetProvider {
    public NanoWidgetProvider() {
        super(2);
    }
}
