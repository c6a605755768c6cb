package app.backstack;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.HostApplication;
import app.main.AppBase;
import yo.host.ui.landscape.LandscapeOrganizerActivityTest;
import yo.location.ui.mp.search.LocationPickerActivityTest;

/**
 * With the phone turned (470 x 320) the main screen hides its header and the HUD shows its search
 * view: a tap on it opens the location search, and the place picked there shows with its weather.
 * Its own class, as the app keeps the turned screen's configuration for the process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class, qualifiers = "w470dp-h320dp-land")
public class LandscapeSearchTest {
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
    public void tapOnTheSearchViewOpensTheLocationSearch() throws Exception {
        MainFragment fragment = MainScreen.start(new Intent(Intent.ACTION_MAIN));
        MainScreen.ready(fragment, 470, 320);
        AppBase app = fragment.getRootController();
        Callable<Boolean> shown = () -> !app.getGlHost().getWaitScreenController().getWaitScreen().isVisible()
                && app.getGlHost().screen.getLandscapeController() != null && app.getGlHost().screen.getLandscapeController().isVisible();
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end && !MainScreen.call(shown); ) MainScreen.idle();
        MainScreen.tap(app, () -> app.getGlHost().screen.getLandscapeController());
        LandscapeOrganizerActivityTest.waitFor(() -> shadowOf(MainScreen.activity.get()).peekNextStartedActivityForResult() != null);
        LocationPickerActivityTest.pick(MainScreen.activity.get(), "Paris", "Paris, Ile-de-France, France");

        MainScreen.waitForPlace(app, "2988507");
    }
}
