package location.onboarding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.ImageView;

import java.time.Duration;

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

import app.HostApplication;
import app.backstack.MainFragment;
import app.location.LocationManager2;
import render.GlFrameDriver;
import weather.CurrentWeather;
import weatherserver.WeatherServer;
import yo.activity.MainActivity;
import yo.app.R;
import yo.app.start.HostTestSupport;

/**
 * The first run of the launcher: the location onboarding asks for the location permission; once
 * it is granted, the device's fix (London) becomes the home and the ready main screen replaces the
 * onboarding. The home then follows the device (job 50): later fixes (Berlin, then Madrid) become
 * the home, their info downloaded in the background, and the main screen moves to each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class LocationOnboardingTest {
    @BeforeClass
    public static void startServer() {
        WeatherServer.start();
    }

    @AfterClass
    public static void stopServer() {
        WeatherServer.stop();
    }

    private GlFrameDriver driver;
    private ActivityController<MainActivity> screen;

    @After
    public void tearDown() throws Exception {
        // The screen closes as Android ends it, after its GL frames.
        if (driver != null) driver.stop();
        if (screen != null) {
            shadowOf(Looper.getMainLooper()).idle();
            screen.pause().stop().destroy();
        }
        HostTestSupport.resetHost();
    }

    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(20);
    }

    public static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(50);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** Waits until the place is the device's fixed home and the main screen shows it. */
    private void waitForHome(LocationManager2 locations, MainFragment fragment, String id) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!id.equals(shownId(fragment)) && System.currentTimeMillis() < end) {
            idle();
            driver.drawFrame();
        }
        assertEquals(id, locations.getFixedHomeId());
        assertEquals(id, shownId(fragment));
    }

    private String shownId(MainFragment fragment) {
        return driver.call(() -> fragment.getRootController().getModel().getLocation().getResolvedId());
    }

    @Test
    public void deviceLocationBecomesTheHomeAndIsFollowed() throws Exception {
        LocationManager2 locations = HostTestSupport.waitForHost().getLocationManager();
        screen = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity activity = screen.get();
        assertTrue(activity.getCurrentFragment() instanceof ExplanationFragment);
        assertNotNull("explanation image", ((ImageView) activity.findViewById(R.id.image)).getDrawable());
        assertNull(locations.getFixedHomeId());

        Button next = activity.findViewById(R.id.button);
        assertEquals("Next", next.getText().toString());
        next.performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, asked);
        // The user allows it in the system dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.getCurrentFragment() instanceof LoadingFragment);

        // The device finds itself in London.
        LocationManager platform = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        idle();
        shadowOf(platform).simulateLocation(fix(51.5, -0.12));

        long end = System.currentTimeMillis() + 20_000;
        while (!(activity.getCurrentFragment() instanceof MainFragment) && System.currentTimeMillis() < end) idle();
        assertTrue("main screen shown", activity.getCurrentFragment() instanceof MainFragment);
        assertNull(activity.getOnboarding());
        assertTrue(locations.isAutoLocation());
        assertEquals("gn:2643743", locations.getFixedHomeId());
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        driver = assertReady(fragment);

        // Later the device is in Berlin, then in Madrid: the home and the main screen follow.
        shadowOf(platform).simulateLocation(fix(52.52, 13.40));
        waitForHome(locations, fragment, "gn:2950159");
        // The app asks for a fix at most every 5 minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        shadowOf(platform).simulateLocation(fix(40.42, -3.70));
        waitForHome(locations, fragment, "gn:3117735");
    }

    /**
     * Drives the main screen's GL frames until its landscape and the home's weather are ready (a
     * failure of its GL thread fails the test); returns the frame driver, which goes on until
     * stopped.
     */
    static GlFrameDriver assertReady(MainFragment fragment) throws Exception {
        // The screen makes its GL view once the host has loaded.
        for (int i = 0; i < 100 && fragment.getRootController().getGlHost() == null; i++) idle();
        GlFrameDriver driver = new GlFrameDriver(fragment.getRootController().getGlHost().getRenderer(), 480, 800);
        driver.start();
        long end = System.currentTimeMillis() + 30_000;
        while (!fragment.isReady() && System.currentTimeMillis() < end) {
            idle();
            driver.drawFrame();
        }
        assertTrue("main screen ready", fragment.isReady());
        CurrentWeather weather = driver.call(() -> fragment.getRootController().getModel().getMomentModel().weather);
        while (!driver.call(() -> weather.hasWeather) && System.currentTimeMillis() < end) {
            idle();
            driver.drawFrame();
        }
        assertTrue("home weather shown", driver.call(() -> weather.hasWeather));
        return driver;
    }
}
