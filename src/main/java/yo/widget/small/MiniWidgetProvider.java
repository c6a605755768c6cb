package yo.widget.small;

import app.widget.WidgetProvider;

/**
 * Provider of the mini widget, provider id 1.
 */
public class MiniWidgetProvider extends WidgetProvider {
    public MiniWidgetProvider() {
        super(1);
    }
}
