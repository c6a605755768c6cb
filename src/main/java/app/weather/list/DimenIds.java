package app.weather.list;

import yo.app.R;

/**
 * Dimension resources of the station screens.
 */
public final class DimenIds {
    /** Space between a station name and its icon. */
    public static final int drawablePadding = R.dimen.station_drawable_padding;

    private DimenIds() {
    }
}
