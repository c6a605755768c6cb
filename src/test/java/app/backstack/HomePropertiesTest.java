package app.backstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.HostApplication;
import app.core.HostController;
import yo.app.R;
import yo.host.ui.landscape.LandscapeOrganizerActivityTest;
import yo.lib.android.view.YoSwitch;
import yo.location.ui.mp.properties.LocationPropertiesActivity;
import yo.location.ui.mp.search.LocationPickerActivity;
import yo.location.ui.mp.search.LocationPickerActivityTest;

/**
 * The Properties of the home found by the device (London), opened from its row's menu in the main
 * screen's location search, show the home and its "Use current location" switch, on; turned off,
 * London stays as a fixed home; turned on again, the home follows the device. Its own class, as
 * the test changes the process's home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class HomePropertiesTest {
    @BeforeClass
    public static void startServer() {
        weatherserver.WeatherServer.start();
    }

    @AfterClass
    public static void stopServer() {
        weatherserver.WeatherServer.stop();
    }

    @After
    public void stop() throws Exception {
        MainScreen.stop();
    }

    @Test
    public void homesPropertiesTurnTheDevicesPlaceIntoAFixedHome() throws Exception {
        MainFragment fragment = MainScreen.start(new Intent(Intent.ACTION_MAIN));
        MainScreen.ready(fragment);
        fragment.openLocationSearch();
        ActivityController<LocationPickerActivity> search = LocationPickerActivityTest.open(MainScreen.activity.get());
        LocationPickerActivity picker = search.get();
        LocationPickerActivityTest.pickFromMenu(LocationPickerActivityTest.waitForRow(picker, "Current location"), "Properties");
        Intent started = shadowOf(picker).getNextStartedActivityForResult().intent;
        LocationPropertiesActivity properties = Robolectric.buildActivity(LocationPropertiesActivity.class, started).setup().get();
        MainScreen.idle();
        assertEquals("Current Location", properties.getTitle().toString());
        YoSwitch useCurrent = properties.findViewById(R.id.use_current);
        assertTrue("Use current location on", useCurrent.isShown() && useCurrent.isChecked());

        useCurrent.performClick();
        MainScreen.idle();
        assertFalse(useCurrent.isChecked());
        assertEquals("Home", properties.getTitle().toString());
        LandscapeOrganizerActivityTest.pressBack(properties);
        assertFalse(HostController.getInstance().getLocationManager().isAutoLocation());
        assertEquals("gn:2643743", HostController.getInstance().getLocationManager().getFixedHomeId());

        // The fixed home's Properties: with location denied in the system settings, the switch stays
        // off and the restricted dialog shows; allowed again, the home follows the device.
        search.pause().resume(); // the search comes back to the front, its rows read again
        LocationPickerActivityTest.pickFromMenu(LocationPickerActivityTest.waitForRow(picker, "Home"), "Properties");
        started = shadowOf(picker).getNextStartedActivityForResult().intent;
        properties = Robolectric.buildActivity(LocationPropertiesActivity.class, started).setup().get();
        MainScreen.idle();
        useCurrent = properties.findViewById(R.id.use_current);
        assertFalse(useCurrent.isChecked());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        useCurrent.performClick();
        MainScreen.idle();
        assertFalse(useCurrent.isChecked());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("restricted"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        useCurrent.performClick();
        MainScreen.idle();
        assertTrue("Use current location back on", useCurrent.isChecked());
        assertEquals("Current Location", properties.getTitle().toString());
        LandscapeOrganizerActivityTest.pressBack(properties);
        assertTrue(HostController.getInstance().getLocationManager().isAutoLocation());
        assertEquals("gn:2643743", HostController.getInstance().getLocationManager().resolveHomeId());
    }
}
