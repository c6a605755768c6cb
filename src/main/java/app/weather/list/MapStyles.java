package app.weather.list;

import yo.app.R;

/**
 * Map style resources (raw JSON styles of the map service).
 */
public final class MapStyles {
    public static final int nightStyle = R.raw.map_night_style;

    private MapStyles() {
    }
}
