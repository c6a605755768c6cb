/*
 * Gives the search row icons as R.drawable constants, fixed when the app is built, so unlike the
 * ResourceNames lookups it needs no context at class load.
 */
package app.search;

import yo.app.R;

/**
 * Icons of the location search rows, by row kind.
 */
public final class SearchIcons {
    public static final int dragHandle = R.drawable.ic_search_drag_handle;
    public static final int airport = R.drawable.ic_search_airport;
    public static final int recent = R.drawable.ic_search_recent;
    public static final int favorite = R.drawable.ic_search_favorite;
    public static final int nearMe = R.drawable.ic_search_near_me;
    public static final int myLocation = R.drawable.ic_search_my_location;

    private SearchIcons() {
    }
}
