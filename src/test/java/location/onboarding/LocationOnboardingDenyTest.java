package location.onboarding;

import static location.onboarding.LocationOnboardingTest.assertReady;
import static location.onboarding.LocationOnboardingTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowActivity;

import app.HostApplication;
import app.backstack.MainFragment;
import app.guide.GuideController;
import app.location.LocationManager2;
import render.GlFrameDriver;
import weatherserver.WeatherServer;
import yo.activity.MainActivity;
import yo.app.R;
import yo.app.start.HostTestSupport;

/**
 * The first run of the launcher with the location permission denied: the place of the IP lookup
 * is offered; once confirmed it becomes the home and the ready main screen replaces the
 * onboarding. (Its own class: the first run is once per process.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class LocationOnboardingDenyTest {
    private GlFrameDriver driver;
    private ActivityController<MainActivity> screen;

    @BeforeClass
    public static void startServer() {
        WeatherServer.start();
        // The weather server places this machine's address in Paris.
        System.setProperty(WeatherServer.IP_LOCATION_PROPERTY, "48.85,2.35");
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty(WeatherServer.IP_LOCATION_PROPERTY);
        WeatherServer.stop();
    }

    @After
    public void tearDown() throws Exception {
        if (driver != null) driver.stop();
        if (screen != null) {
            shadowOf(Looper.getMainLooper()).idle();
            screen.pause().stop().destroy();
        }
        HostTestSupport.resetHost();
    }

    @Test
    public void denyingLocationOffersTheIpLocationToConfirm() throws Exception {
        LocationManager2 locations = HostTestSupport.waitForHost().getLocationManager();
        screen = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity activity = screen.get();
        ShadowActivity.PermissionsRequest denied = denyLocation(activity);
        assertTrue(((TextView) activity.findViewById(R.id.top_text)).getText().toString().startsWith("Paris"));
        Button yes = activity.findViewById(R.id.right_button);
        assertEquals("Yes", yes.getText().toString());
        yes.performClick();

        long end = System.currentTimeMillis() + 20_000;
        while (!(activity.getCurrentFragment() instanceof MainFragment) && System.currentTimeMillis() < end) idle();
        assertTrue("main screen shown", activity.getCurrentFragment() instanceof MainFragment);
        assertEquals("gn:2988507", locations.resolveHomeId());
        driver = assertReady((MainFragment) activity.getCurrentFragment());
        // The confirmed place is the home: the screen's first guide does not ask for the location
        // again.
        GuideController guides = ((MainFragment) activity.getCurrentFragment()).getGuideController();
        end = System.currentTimeMillis() + 20_000;
        while (guides.getCurrentGuide() == null && System.currentTimeMillis() < end) idle();
        assertSame(denied, shadowOf(activity).getLastRequestedPermission());
    }

    /**
     * The first run's onboarding: Next, and the user denies the location in the system dialog;
     * returns that request once the place of the IP lookup is offered to confirm.
     */
    static ShadowActivity.PermissionsRequest denyLocation(MainActivity activity) throws InterruptedException {
        ((Button) activity.findViewById(R.id.button)).performClick();
        ShadowActivity.PermissionsRequest denied = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(denied.requestCode, denied.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        long end = System.currentTimeMillis() + 20_000;
        while (!(activity.getCurrentFragment() instanceof ConfirmationFragment) && System.currentTimeMillis() < end) idle();
        assertTrue("asked to confirm", activity.getCurrentFragment() instanceof ConfirmationFragment);
        return denied;
    }
}
