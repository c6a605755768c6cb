package app.backstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.HostApplication;
import app.config2.DebugFlags;
import app.season.SeasonSequence;
import app.main.AppBase;
import yo.app.R;
import yo.host.ui.landscape.LandscapeOrganizerActivityTest;
import yo.location.ui.mp.properties.LocationPropertiesActivity;
import yo.location.ui.mp.search.LocationPickerActivity;
import yo.location.ui.mp.search.LocationPickerActivityTest;

/**
 * The season of the moment (the landscape's): the home the device found (London) gets a season,
 * not its name; Mumbai, with no snow and a forecast high of 5 °C or more at any hour, is not winter; Summer
 * chosen in the home's Properties (shown with the season override flag) makes the home summer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class SeasonTest {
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
        DebugFlags.seasonOverrideEnabled = false;
        MainScreen.stop();
    }

    @Test
    public void seasonComesFromTheDateTheWeatherAndTheHomesChoice() throws Exception {
        MainFragment fragment = MainScreen.start(new Intent(Intent.ACTION_MAIN));
        MainScreen.ready(fragment);
        AppBase app = fragment.getRootController();
        MainScreen.waitForPlace(app, "2643743");
        assertTrue(season(app), SeasonSequence.seasonIds.contains(season(app)));
        // Mumbai has no snow and a forecast high of 5 °C or more at every hour: not winter,
        // whatever the date and the time of day (a cold place's high for the rest of today may not)
        pick(fragment, "Mumbai", "Mumbai, Maharashtra, India");
        MainScreen.waitForPlace(app, "1275339");
        // its forecast high comes with the forecast
        LandscapeOrganizerActivityTest.waitFor(() -> !season(app).equals("winter"));
        assertTrue(season(app), SeasonSequence.seasonIds.contains(season(app)));

        // The home's Properties from the search: the season overridden with Summer, then the home picked
        DebugFlags.seasonOverrideEnabled = true;
        fragment.openLocationSearch();
        LocationPickerActivity picker = LocationPickerActivityTest.open(MainScreen.activity.get()).get();
        LocationPickerActivityTest.pickFromMenu(LocationPickerActivityTest.waitForRow(picker, "Current location"), "Properties");
        Intent started = shadowOf(picker).getNextStartedActivityForResult().intent;
        LocationPropertiesActivity properties = Robolectric.buildActivity(LocationPropertiesActivity.class, started).setup().get();
        properties.findViewById(R.id.override_season).performClick();
        MainScreen.idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        LandscapeOrganizerActivityTest.pressBack(properties);
        LocationPickerActivityTest.waitForRow(picker, "Current location").performClick();
        LandscapeOrganizerActivityTest.returnToMainScreen(MainScreen.activity.get(), picker);
        MainScreen.waitForPlace(app, "2643743");
        assertEquals("summer", season(app));
    }

    /** Opens the location search from the main screen, types [typed] and picks the row [title]. */
    private static void pick(MainFragment fragment, String typed, String title) throws Exception {
        fragment.openLocationSearch();
        LocationPickerActivityTest.pick(MainScreen.activity.get(), typed, title);
    }

    private static String season(AppBase app) {
        return MainScreen.call(() -> app.getModel().getMomentModel().day.getSeasonId());
    }
}
