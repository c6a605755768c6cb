/*
 * Shows a location search screen in one LocationSearchFragment and starts its search when a search
 * request arrives.
 */
package yo.tv;

import base.FragmentHostActivity;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import app.core.HostController;

import tv.search.LocationSearchFragment;

import yo.app.R;

public class TvSearchActivity extends FragmentHostActivity {
    private LocationSearchFragment searchFragment;

    public TvSearchActivity() {
        super(HostController.getInstance().host);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.tv_search_activity);
        // After a recreation the fragment manager already holds the fragment, so it is reused
        // instead of stacking a second one in main_dock.
        if (this.getFragmentManager().findFragmentById(R.id.main_dock) == null) {
            this.searchFragment = new LocationSearchFragment();
            this.getFragmentManager().beginTransaction().replace(R.id.main_dock, this.searchFragment).commit();
        }
        else {
            this.searchFragment = (LocationSearchFragment) this.getFragmentManager().findFragmentById(R.id.main_dock);
        }
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    /**
     * Always consumes the request, so the system search UI is not used; searchFragment is set by
     * doCreate, which must have run first.
     */
    @Override
    public boolean onSearchRequested() {
        this.searchFragment.startSearch();
        return true;
    }
}
