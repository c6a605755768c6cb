/*
 * Runs the first launch with the location permission denied and the offered IP place declined,
 * then checks the main screen against times computed in the test. The class-level setup starts the
 * stub weather server and gives it an IP position through a system property. The test drives
 * MainActivity through Robolectric, waits by idling the main looper and drawing GL frames through
 * a GlFrameDriver, and reads the shown text on the GL thread. Teardown stops the driver before
 * destroying the activity, then resets the host so the next class begins with a fresh one.
 */
package location.onboarding;

import static location.onboarding.LocationOnboardingTest.assertReady;
import static location.onboarding.LocationOnboardingTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import app.HostApplication;
import app.backstack.MainFragment;
import app.font.TextField;
import app.location.LocationInfoCollection;
import astro.RiseSetTimes;
import geo.EarthPosition;
import rs.lib.gl.ui.TextLabel;
import render.GlFrameDriver;
import weatherserver.WeatherServer;
import yo.activity.MainActivity;
import yo.app.R;
import yo.app.start.HostTestSupport;
import yo.lib.gl.ui.TimeLabel;
import yo.lib.gl.ui.inspector.Inspector;

/**
 * The first run with the location permission denied and the IP place refused: the home is the
 * built-in Oxford, whose stored time zone is refreshed from the location server once its weather
 * names a new digest; the main screen shows Oxford's local time, sunrise and sunset. (Its own
 * class: the first run is once per process.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class LocationOnboardingRefuseTest {
    /**
     * Set only once the main screen is ready, so it stays null when the test fails earlier and
     * tearDown checks it before stopping.
     */
    private GlFrameDriver driver;
    private ActivityController<MainActivity> screen;

    @BeforeClass
    public static void startServer() {
        WeatherServer.start();
        // The property is set for this class only: stopServer clears it before stopping the
        // server, so later test classes never see this IP position.
        System.setProperty(WeatherServer.IP_LOCATION_PROPERTY, "48.85,2.35");
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty(WeatherServer.IP_LOCATION_PROPERTY);
        WeatherServer.stop();
    }

    @After
    public void tearDown() throws Exception {
        // The frames stop first, and stop() rethrows any GL-thread failure, so a broken frame
        // fails the test here even after every assertion passed.
        if (driver != null) driver.stop();
        if (screen != null) {
            // Main-thread work still queued runs before the activity goes through pause, stop and
            // destroy.
            shadowOf(Looper.getMainLooper()).idle();
            screen.pause().stop().destroy();
        }
        // Runs even when no screen was built, so the next test starts from a fresh host.
        HostTestSupport.resetHost();
    }

    @Test
    public void theBuiltInOxfordShowsItsLocalTimeAndSunrise() throws Exception {
        // The host must be loaded before the activity is built, and the network is marked
        // connected before the screen exists.
        HostTestSupport.waitForHost();
        HostTestSupport.connectNetwork();
        screen = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity activity = screen.get();
        // Reuses the deny flow from the sibling test; afterwards the onboarding shows a left
        // button labelled No, which declines the IP place.
        LocationOnboardingDenyTest.denyLocation(activity);
        Button no = activity.findViewById(R.id.left_button);
        assertEquals("No", no.getText().toString());
        no.performClick();
        // Polls for up to 20 s; each idle() advances the main looper 20 ms and sleeps 20 ms of
        // real time, so replies from the server threads can land.
        long end = System.currentTimeMillis() + 20_000;
        while (!(activity.getCurrentFragment() instanceof MainFragment) && System.currentTimeMillis() < end) idle();
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        // Returns only once the landscape and the home's weather are ready, with the frame driver
        // still running.
        driver = assertReady(fragment);

        // With neither a device fix nor the IP place taken, the resolved home is the built-in
        // place.
        assertEquals("gn:2640729", HostTestSupport.waitForHost().getLocationManager().resolveHomeId());
        // Once the weather is in, the time, sunrise and sunset shown are Oxford's.
        Inspector inspector = fragment.getRootController().getGlHost().screen.getInspectorFolderController().getInspector();
        String shown = null;
        // shown starts null and expected empty so the loop runs at least once; both are recomputed
        // on each pass because the minute can turn during the wait.
        String expected = "";
        end = System.currentTimeMillis() + 30_000;
        while (!expected.equals(shown) && System.currentTimeMillis() < end) {
            idle();
            driver.drawFrame();
            // The expected values are computed at the moment the label is read, from Oxford's
            // coordinates and its current offset in hours; for example, an offset of 3600 s gives
            // 3600 / 3600f = 1.0.
            ZonedDateTime oxford = ZonedDateTime.now(ZoneId.of("Europe/London"));
            RiseSetTimes sun = new RiseSetTimes(new EarthPosition(51.7522, -1.256), System.currentTimeMillis(),
                    oxford.getOffset().getTotalSeconds() / 3600f, "sunRiseSet");
            // H:mm prints hours without a leading zero (for example 9:05), which is how the
            // label's hour and minute parts read once joined by a colon below.
            DateTimeFormatter clock = DateTimeFormatter.ofPattern("H:mm").withZone(ZoneId.of("UTC"));
            expected = clock.format(oxford.toLocalTime()) + " " + clock.format(Instant.ofEpochMilli(sun.getRiseTime()))
                    + " " + clock.format(Instant.ofEpochMilli(sun.getSetTime()));
            // The labels are read on the GL thread, where the inspector lives; the time label
            // keeps hours and minutes in two private text fields, read by reflection.
            shown = driver.call(() -> {
                TimeLabel time = inspector.getTimeLabel();
                return ((TextField) ReflectionHelpers.getField(time, "myLeftTxt")).getText() + ":"
                        + ((TextField) ReflectionHelpers.getField(time, "myRightTxt")).getText() + " "
                        + partText(inspector, "sunRise") + " " + partText(inspector, "sunSet");
            });
        }
        // If the 30 s ran out, the failure shows the last expected and shown strings side by side.
        assertEquals(expected, shown);
        // The refreshed record names no season map: the default one gives its seasons.
        assertTrue(LocationInfoCollection.getByIdOrThrow("gn:2640729").getServerType().getSeasons().size() > 0);
    }

    /**
     * Looks the part up by name in the inspector's private name-to-part map, then reads the text
     * of that part's label through two more private fields.
     */
    private static String partText(Inspector inspector, String name) {
        Object part = ReflectionHelpers.<Map<String, Object>>getField(inspector, "myNameToPart").get(name);
        return ((TextLabel) ReflectionHelpers.getField(part, "myLabel")).getTxt().getText();
    }
}
