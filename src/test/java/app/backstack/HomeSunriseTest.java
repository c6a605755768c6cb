/*
 * Checks that a home changed while the main screen is stopped under the location search reaches
 * the sunrise in its details. The main screen is started and its sunrise label is read. The
 * location search is opened over it, and the main activity is stopped while the GL frames go on.
 * The home is then changed in the search, and the activity is restarted and resumed. The test
 * polls until the label matches the sunrise computed from the model's current location.
 */
package app.backstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.widget.EditText;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import app.HostApplication;
import app.datetime.ClockFormatter;
import app.main.AppBase;
import rs.lib.gl.ui.TextLabel;
import yo.app.R;
import yo.host.ui.landscape.LandscapeOrganizerActivityTest;
import yo.lib.gl.ui.inspector.phone.PhoneInspector;
import yo.lib.gl.ui.inspector.phone.PhoneInspectorPart;
import yo.location.ui.mp.search.LocationPickerActivity;
import yo.location.ui.mp.search.LocationPickerActivityTest;

/**
 * With the main screen stopped under its location search (as Android stops it, its GL thread going
 * on with posted work), the user changes the home to Paris; back on the main screen the details
 * show Paris's sunrise, not London's. Its own class, as the test changes the process's home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class HomeSunriseTest {
    /**
     * The weather server serves every test of the class, so it is started once before them.
     */
    @BeforeClass
    public static void startServer() {
        weatherserver.WeatherServer.start();
    }

    @AfterClass
    public static void stopServer() {
        weatherserver.WeatherServer.stop();
    }

    /**
     * MainScreen.stop() stops the frame driver that ready() started and resets the host, so the
     * next test starts from a fresh host.
     */
    @After
    public void stop() throws Exception {
        MainScreen.stop();
    }

    @Test
    public void homeChangedUnderTheSearchShowsItsSunriseBackOnTheMainScreen() throws Exception {
        MainFragment fragment = MainScreen.start(new Intent(Intent.ACTION_MAIN));
        MainScreen.ready(fragment);
        AppBase app = fragment.getRootController();
        // The label lives on the GL stage, so it is read through MainScreen.call, which runs the
        // block on the GL thread.
        String london = MainScreen.call(() -> sunrise(app));
        fragment.openLocationSearch();
        LocationPickerActivity picker = LocationPickerActivityTest.open(MainScreen.activity.get()).get();
        // The picker has already been built, so the stop comes after it, in the order Android uses
        // when one activity covers another.
        MainScreen.activity.pause().stop();
        LocationPickerActivityTest.pickFromMenu(LocationPickerActivityTest.waitForRow(picker, "Current location"), "Change");
        ((EditText) picker.findViewById(R.id.editor)).setText("Paris");
        LocationPickerActivityTest.waitForRow(picker, "Paris, Ile-de-France, France").performClick();
        // At least 50 idles run, and then up to 1000 in all while the picker is not finishing; if
        // it finishes at i = 10 the loop still runs to 50.
        for (int i = 0; i < 50 || !picker.isFinishing() && i < 1000; i++) MainScreen.idle();
        MainScreen.activity.restart();
        LandscapeOrganizerActivityTest.returnToMainScreen(MainScreen.activity.get(), picker);
        MainScreen.activity.resume();
        MainScreen.waitForPlace(app, "2988507");
        // The expected value is built from the model rather than the label: the current location's
        // sunrise for the moment's day, formatted by ClockFormatter.
        Callable<String> paris = () -> ClockFormatter.getInstance().formatTime(app.getModel().getLocation().requireCurrentInfo()
                .getDayAstro(app.getModel().getMomentModel().moment.getDayStart()).getRiseTime(), false, true);
        // The check runs for up to 5 seconds, and both sides are read again on the GL thread at
        // each pass.
        for (long end = System.currentTimeMillis() + 5_000; System.currentTimeMillis() < end && !MainScreen.call(paris).equals(MainScreen.call(() -> sunrise(app))); ) {
            MainScreen.idle();
        }
        // The two places must give different times, otherwise the equality below would pass even
        // if the label never changed.
        assertNotEquals(london, MainScreen.call(paris));
        assertEquals(MainScreen.call(paris), MainScreen.call(() -> sunrise(app)));
    }

    /** The sunrise as the main screen's details show it. */
    private static String sunrise(AppBase app) {
        PhoneInspector details = (PhoneInspector) app.getGlHost().screen.getInspectorFolderController().getInspector();
        // The details keep their parts in a private name-to-part map, which is read by reflection;
        // the "sunRise" part's view is a TextLabel.
        Map<String, Object> parts = ReflectionHelpers.getField(details, "myNameToPart");
        return ((TextLabel) ((PhoneInspectorPart) parts.get("sunRise")).getView()).getTxt().getText();
    }
}
