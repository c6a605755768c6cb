/*
 * Settings screen that hosts a LocationPropertiesFragment in the locationPropertiesContainer view,
 * setting its layout in onCreateContent.
 */
package yo.location.ui.mp.properties

import settings.SettingsBaseActivity

import android.os.Bundle

import app.config.StartupTasks

import app.res.LayoutIds
import app.weather.list.ViewIds

import app.weather.property.LocationPropertiesFragment

class LocationPropertiesActivity : SettingsBaseActivity<LocationPropertiesFragment?>(StartupTasks.createStartupTask(), ViewIds.locationPropertiesContainer) {
    protected override fun onCreateContent(savedInstanceState: Bundle?) {
        setContentView(LayoutIds.locationPropertiesActivity)
    }

    protected override fun createFragment(savedInstanceState: Bundle?): LocationPropertiesFragment {
        val fragment = LocationPropertiesFragment()
        // The launching Intent's extras become the fragment's arguments unchanged.
        fragment.setArguments(getIntent().extras)
        return fragment
    }

    companion object {

    }
}
