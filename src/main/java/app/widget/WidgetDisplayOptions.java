/*
 * Flags for which optional sections the configuration screen shows.
 */
package app.widget;

public final class WidgetDisplayOptions {
    public boolean fontSection;
    public boolean showLocation;
    public boolean showControls;
}
