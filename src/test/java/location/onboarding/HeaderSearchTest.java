/*
 * Starts MainActivity under Robolectric with native graphics and a local WeatherServer, and denies
 * location in the onboarding. Once MainFragment and its GL host exist, the renderer is driven by
 * hand through GlFrameDriver at 480×800. Each GL-side check runs inside driver.call, polled with
 * frames() until the header search button shows its prompt. The test then taps the button's centre
 * through the surface view, checks that the location picker was started, picks Paris with
 * LocationPickerActivityTest.pick, and polls until the model's location and weather match.
 * tearDown stops the driver before tearing down the activity, then resets the host and stops the
 * server.
 */
package location.onboarding;

import static location.onboarding.LocationOnboardingTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import org.robolectric.util.ReflectionHelpers;

import app.HostApplication;
import app.font.TextField;
import app.backstack.MainFragment;
import app.landscape.undo.HeaderLocationButton;
import app.main.AppBase;
import render.GlFrameDriver;
import weather.CurrentWeather;
import rs.lib.mp.pixi.Matrix2;
import weatherserver.WeatherServer;
import yo.activity.MainActivity;
import yo.app.R;
import yo.app.start.HostTestSupport;
import yo.location.ui.mp.search.LocationPickerActivity;
import yo.location.ui.mp.search.LocationPickerActivityTest;

/**
 * The first run with the location denied and no place known for the address: the main screen has
 * no home, its header asks to search; a tap there opens the location search, and the place picked
 * shows. (Its own class: the first run is once per process.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class HeaderSearchTest {
    /**
     * Stays null until the GL host exists, so tearDown checks it before stopping it.
     */
    private GlFrameDriver driver;
    private ActivityController<MainActivity> screen;

    @After
    public void tearDown() throws Exception {
        if (driver != null) driver.stop();
        if (screen != null) {
            // Pending main-looper work runs before the activity is paused, stopped and destroyed.
            shadowOf(Looper.getMainLooper()).idle();
            screen.pause().stop().destroy();
        }
        HostTestSupport.resetHost();
        WeatherServer.stop();
    }

    /**
     * Alternates main-looper idling with one drawn frame until the wall-clock time passes, so the
     * number of frames depends on machine speed.
     */
    private void frames(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            idle();
            driver.drawFrame();
        }
    }

    /** The text the header's place button shows (read on the GL thread). */
    private static String title(HeaderLocationButton button) {
        // Reads the private field by reflection and gives null while the button has no title field
        // yet.
        TextField field = ReflectionHelpers.getField(button, "titleField");
        return field == null ? null : field.getText();
    }

    @Test
    public void tapOnTheHeaderOpensTheLocationSearch() throws Exception {
        WeatherServer.start();
        HostTestSupport.waitForHost();
        screen = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity activity = screen.get();
        activity.findViewById(R.id.button).performClick();
        // The denial answers the request the Next click made, with two PERMISSION_DENIED entries,
        // one for each requested permission.
        ShadowActivity.PermissionsRequest denied = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(denied.requestCode, denied.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        long end = System.currentTimeMillis() + 20_000;
        while (!(activity.getCurrentFragment() instanceof MainFragment) && System.currentTimeMillis() < end) idle();
        AppBase app = ((MainFragment) activity.getCurrentFragment()).getRootController();
        // Up to 100 idles waiting for the GL host; if it is still null, the next line throws.
        for (int i = 0; i < 100 && app.getGlHost() == null; i++) idle();
        driver = new GlFrameDriver(app.getGlHost().getRenderer(), 480, 800);
        driver.start();
        HeaderLocationButton[] button = new HeaderLocationButton[1];
        end = System.currentTimeMillis() + 30_000;
        // Polled on the GL thread: true only when the button exists, the wait screen is hidden and
        // the prompt is shown. Each failed check draws 20 ms of frames.
        while (System.currentTimeMillis() < end && !driver.call(() -> {
            button[0] = app.getGlHost().screen == null ? null : app.getGlHost().screen.getHeaderController().getSearchController().getButton();
            return button[0] != null && !app.getGlHost().getWaitScreenController().getWaitScreen().isVisible() && "Tap to search for a location".equals(title(button[0]));
        })) frames(20);
        assertEquals("Tap to search for a location", driver.call(() -> title(button[0])));
        // What the onboarding started (the system's permission dialog) is done.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The button's centre is mapped to global coordinates on the GL thread, giving the surface
        // position to touch.
        float[] at = driver.call(() -> {
            Matrix2 p = button[0].localToGlobal(new Matrix2(button[0].getWidth() / 2, button[0].getHeight() / 2));
            return new float[]{p.x, p.y};
        });
        // Both events share one down time, so they form a single tap.
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            app.getGlHost().surfaceView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0], at[1], 0));
            // 100 ms of frames after each event lets the GL side handle the touch.
            frames(100);
        }
        // After the clear, the first activity started for a result must be the location picker.
        assertEquals(LocationPickerActivity.class.getName(), shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        LocationPickerActivityTest.pick(activity, "Paris", "Paris, Ile-de-France, France");
        // Paris shows with the weather the server gave for it.
        CurrentWeather weather = app.getModel().getMomentModel().weather;
        // Checked through driver.call, so the model and weather are read on the GL thread.
        Callable<Boolean> shown = () -> "gn:2988507".equals(app.getModel().getLocation().getResolvedId())
                && weather.hasWeather && "local-2988507".equals(weather.getStationId());
        end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end && !driver.call(shown)) frames(20);
        assertTrue("Paris shown", driver.call(shown));
    }
}
