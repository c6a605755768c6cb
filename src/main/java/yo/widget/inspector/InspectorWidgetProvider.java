package yo.widget.inspector;

import app.widget.WidgetProvider;

/**
 * Provider of the inspector widget, provider id 4.
 */
public class InspectorWidgetProvider extends WidgetProvider {
    public InspectorWidgetProvider() {
        super(4);
    }
}
