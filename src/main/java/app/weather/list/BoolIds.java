package app.weather.list;

import yo.app.R;

/**
 * Boolean resources of the station screens.
 */
public final class BoolIds {
    /** True in night mode (values-night). */
    public static final int darkMode = R.bool.dark_mode;

    private BoolIds() {
    }
}
