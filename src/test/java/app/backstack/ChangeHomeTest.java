package app.backstack;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.HostApplication;
import app.core.HostController;
import yo.app.R;
import yo.host.ui.landscape.LandscapeOrganizerActivityTest;
import yo.location.ui.mp.search.LocationPickerActivity;
import yo.location.ui.mp.search.LocationPickerActivityTest;

/**
 * In the main screen's location search the user changes the home (the Home row's menu, Change) to
 * Rome, whose info was never downloaded: the search answers once Rome's info is known, Rome is the
 * home and the main screen shows it with its weather. Its own class, as the test changes the
 * process's home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class ChangeHomeTest {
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
    public void homeChangedToAPlaceNeverDownloadedShowsWithItsWeather() throws Exception {
        MainFragment fragment = MainScreen.start(new Intent(Intent.ACTION_MAIN));
        MainScreen.ready(fragment);
        fragment.openLocationSearch();
        LocationPickerActivity picker = LocationPickerActivityTest.open(MainScreen.activity.get()).get();
        LocationPickerActivityTest.pickFromMenu(LocationPickerActivityTest.waitForRow(picker, "Current location"), "Change");
        ((EditText) picker.findViewById(R.id.editor)).setText("Rome");
        LocationPickerActivityTest.waitForRow(picker, "Rome, Lazio, Italy").performClick();
        LandscapeOrganizerActivityTest.returnToMainScreen(MainScreen.activity.get(), picker);
        assertEquals("gn:3169070", HostController.getInstance().getLocationManager().getFixedHomeId());

        MainScreen.waitForPlace(fragment.getRootController(), "3169070");
    }
}
