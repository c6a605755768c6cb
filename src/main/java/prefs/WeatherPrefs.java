package prefs;

import app.settings2.InspectorOptions;

/**
 * Weather shown on the wallpaper: the weather inspector over the landscape.
 */
public class WeatherPrefs {
    public static boolean isShowWeather() {
        return InspectorOptions.isInspectorVisible();
    }

    public static void setShowWeather(boolean value) {
        InspectorOptions.setInspectorVisible(value);
    }
}
