package app.settings;

import app.settings2.InspectorOptions;

/**
 * The weather inspector's options, as the wallpaper reads them (kept by InspectorOptions).
 */
public class InspectorSettings {
    public static boolean isInspectorVisible() {
        return InspectorOptions.isInspectorVisible();
    }
}
