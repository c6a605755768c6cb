package app.backstack;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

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
import app.landscape.undo.LocationSearchView2;
import app.main.AppBase;
import rs.lib.mp.pixi.Matrix2;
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
        float[] at = MainScreen.call(() -> {
            LocationSearchView2 view = app.getGlHost().screen.getLandscapeController();
            Matrix2 p = view.localToGlobal(new Matrix2(view.getWidth() / 2, view.getHeight() / 2));
            return new float[]{p.x, p.y};
        });
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            app.getGlHost().surfaceView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0], at[1], 0));
            MainScreen.idle();
        }
        LandscapeOrganizerActivityTest.waitFor(() -> shadowOf(MainScreen.activity.get()).peekNextStartedActivityForResult() != null);
        LocationPickerActivityTest.pick(MainScreen.activity.get(), "Paris", "Paris, Ile-de-France, France");

        MainScreen.waitForPlace(app, "2988507");
    }
}
