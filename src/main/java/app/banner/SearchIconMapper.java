/*
 * Maps a LocationItem.LocationType to an icon resource id from SearchIcons, with the public getter
 * delegating to a private switch.
 */
package app.banner;

import app.search.SearchIcons;

import kotlin.NoWhenBranchMatchedException;

import yo.location.ui.mp.search.view.LocationItem;

public final class SearchIconMapper {

    public static final int getSearchIconRes(LocationItem.LocationType type) {
        return mapSearchIconRes(type);
    }

    private static final int mapSearchIconRes(LocationItem.LocationType type) {

        int res;
        switch (type) {
            // NONE returns 0 rather than a SearchIcons entry.
            case NONE:
                res = 0;
                break;
            case DRAG_HANDLE:
                res = SearchIcons.dragHandle;
                break;
            case AIRPORT:
                res = SearchIcons.airport;
                break;
            case RECENT:
                res = SearchIcons.recent;
                break;
            case FAVORITE:
                res = SearchIcons.favorite;
                break;
            case NEAR_ME:
                res = SearchIcons.nearMe;
                break;
            case MY_LOCATION:
                res = SearchIcons.myLocation;
                break;
            // A type not listed above throws NoWhenBranchMatchedException; a null type fails
            // earlier with a NullPointerException from the enum switch.
            default:
                throw new NoWhenBranchMatchedException();
        }

        return res;
    }
}
