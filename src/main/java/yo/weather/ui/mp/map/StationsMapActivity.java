/*
 * Shows a StationsMapFragment inside a settings-style activity. The constructor passes a startup
 * task and the toolbar view id to the base class. doCreate sets the layout and hides the action
 * bar, and createFragment builds the fragment.
 */
package yo.weather.ui.mp.map;

import settings.SettingsBaseActivity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import app.config.StartupTasks;

import app.res.LayoutIds;
import app.weather.list.ViewIds;

import app.stations2.StationsMapFragment;

public final class StationsMapActivity extends SettingsBaseActivity<StationsMapFragment> {
    public StationsMapActivity() {
        super(StartupTasks.createStartupTask(), ViewIds.toolbar);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {

        setContentView(LayoutIds.stationsMap);

        ActionBar bar = getSupportActionBar();

        // getSupportActionBar can return null, so hiding is skipped when there is no bar.
        if (bar != null) {
            bar.hide();
        }
    }

    @Override
    protected StationsMapFragment createFragment(Bundle savedInstanceState) {
        StationsMapFragment fragment = new StationsMapFragment();
        // The launching intent's extras become the fragment's arguments unchanged; when the intent
        // has no extras, the fragment gets null arguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
