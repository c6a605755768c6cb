package app.resources;

import yo.app.R;

/**
 * Drawable resource id constants referenced by name.
 */
public final class DrawableIds {
    public static final int firstId = 2131230922;
    public static final int secondId = 2131231187;
    public static final int thirdId = 2131231222;
    /** Cover of the native station landscape (res/drawable/landscape_station.png, a plain placeholder). */
    public static final int stationLandscape = R.drawable.landscape_station;
    /** Cover of the native ocean landscape (res/drawable/landscape_ocean.png, a plain placeholder). */
    public static final int oceanLandscape = R.drawable.landscape_ocean;
}
