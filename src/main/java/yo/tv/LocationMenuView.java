package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The actions for the focused location row of the navigation panel (delete from the list). Its
 * buttons hand focus back to the panel's list when moving left.
 */
public class LocationMenuView extends LinearLayout {
    private TvNavigationFragment navigationFragment;
    private String locationId;

    public LocationMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TvNavigationFragment getNavigationFragment() {
        return navigationFragment;
    }

    public void setNavigationFragment(TvNavigationFragment navigationFragment) {
        this.navigationFragment = navigationFragment;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    /**
     * Hidden buttons fade out and stay in place, so the list does not jump.
     */
    public void setHidden(boolean hidden) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof LocationMenuButton) {
                LocationMenuButton button = (LocationMenuButton) getChildAt(i);
                button.setHidden(hidden);
                button.setFocusable(!hidden);
            }
        }
    }
}
