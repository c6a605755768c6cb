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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.HostApplication;
import app.backstack.MainFragment;
import app.location.LocationManager2;
import render.GlFrameDriver;
import weatherserver.WeatherServer;
import yo.activity.MainActivity;
import yo.app.R;
import yo.app.start.HostTestSupport;

/**
 * The first run of the launcher: the location onboarding asks for the location permission; once
 * it is granted, the device's fix (London) becomes the home and the ready main screen replaces the
 * onboarding.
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

    @After
    public void tearDown() throws Exception {
        if (driver != null) driver.stop();
        HostTestSupport.resetHost();
    }

    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(20);
    }

    @Test
    public void grantingLocationMakesTheDeviceLocationTheHome() throws Exception {
        LocationManager2 locations = HostTestSupport.waitForHost().getLocationManager();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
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
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setAccuracy(50);
        fix.setTime(System.currentTimeMillis());
        LocationManager platform = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        idle();
        shadowOf(platform).simulateLocation(fix);

        long end = System.currentTimeMillis() + 20_000;
        while (!(activity.getCurrentFragment() instanceof MainFragment) && System.currentTimeMillis() < end) idle();
        assertTrue("main screen shown", activity.getCurrentFragment() instanceof MainFragment);
        assertNull(activity.getOnboarding());
        assertTrue(locations.isAutoLocation());
        assertEquals("gn:2643743", locations.resolveHomeId());
        driver = assertReady((MainFragment) activity.getCurrentFragment());
    }

    /**
     * Drives the main screen's GL frames until its landscape and weather are ready; returns the
     * frame driver, which goes on until stopped.
     */
    static GlFrameDriver assertReady(MainFragment fragment) throws Exception {
        // The screen makes its GL view once the host has loaded.
        for (int i = 0; i < 100 && fragment.getRootController().getGlHost() == null; i++) idle();
        GlFrameDriver driver = new GlFrameDriver(fragment.getRootController().getGlHost().getRenderer(), 480, 800);
        driver.start();
        long end = System.currentTimeMillis() + 30_000;
        while (!fragment.isReady() && System.currentTimeMillis() < end) idle();
        assertTrue("main screen ready", fragment.isReady());
        return driver;
    }
}
