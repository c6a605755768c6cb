package app.backstack;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import app.location.LocationInfoCollection;
import app.location.LocationInfoDownloadTask;
import app.location.LocationPoint;
import app.main.AppBase;
import location.onboarding.ExplanationFragment;
import location.onboarding.LocationOnboardingTest;
import render.GlFrameDriver;
import rs.lib.gl.ui.UiControl;
import rs.lib.mp.pixi.Matrix2;
import weather.CurrentWeather;
import yo.activity.MainActivity;
import yo.app.R;
import yo.app.start.HostTestSupport;
import yo.location.ui.mp.properties.LocationPropertiesActivity;

/**
 * Starts MainActivity as the launcher does after the first run's onboarding (London, the device's
 * place, became the home), and returns its main screen. No GL frames are driven, so the main
 * screen's model and landscape are made only after ready(); they live on the GL thread, read
 * through call().
 */
public final class MainScreen {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static GlFrameDriver driver;
    /** The started screen's activity, as Android drives its lifecycle. */
    public static ActivityController<MainActivity> activity;

    private MainScreen() {
    }

    public static MainFragment start(Intent intent) throws Exception {
        onboard();
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        for (int i = 0; i < 25; i++) idle();
        assertTrue(activity.get().getCurrentFragment() instanceof MainFragment);
        return (MainFragment) activity.get().getCurrentFragment();
    }

    /**
     * The launcher's first run as the user goes through it: the location onboarding's Next, the
     * location allowed, the device's fix in London; once the main screen shows, the user leaves
     * it. The app keeps its state for the process, so a later run finds the onboarding done.
     */
    public static void onboard() throws Exception {
        HostTestSupport.waitForHost();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        if (first.get().getCurrentFragment() instanceof ExplanationFragment) {
            first.get().findViewById(R.id.button).performClick();
            ShadowActivity.PermissionsRequest asked = shadowOf(first.get()).getLastRequestedPermission();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            first.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            idle();
            shadowOf(first.get().getSystemService(LocationManager.class)).simulateLocation(LocationOnboardingTest.fix(51.5, -0.12));
            long end = System.currentTimeMillis() + 20_000;
            while (!(first.get().getCurrentFragment() instanceof MainFragment) && System.currentTimeMillis() < end) idle();
        }
        assertTrue("onboarding done", first.get().getCurrentFragment() instanceof MainFragment);
        first.pause().stop().destroy();
        // What the first run started (the system's permission dialog) is done; the system keeps
        // the location allowed, which Robolectric forgets from one test to the next.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
    }

    /**
     * After the onboarding, the user makes the place the home in its properties (the location
     * search's row menu opens them, once a search has brought the place's info) and leaves them
     * with Back.
     */
    public static void makeHome(String locationId) throws Exception {
        onboard();
        if (LocationInfoCollection.findById(locationId) == null) {
            LocationInfoDownloadTask download = new LocationInfoDownloadTask(new LocationPoint(locationId));
            download.start();
            while (!download.isFinished()) idle();
        }
        Intent place = new Intent(RuntimeEnvironment.getApplication(), LocationPropertiesActivity.class)
                .putExtra("extra_location_id", locationId);
        ActivityController<LocationPropertiesActivity> properties = Robolectric.buildActivity(LocationPropertiesActivity.class, place).setup();
        assertTrue(shadowOf(properties.get()).clickMenuItem(R.id.action_make_home));
        properties.get().onBackPressed();
        properties.pause().stop().destroy();
    }

    /**
     * Drives the main screen's GL frames (as MainActivityTest does) until its landscape and weather
     * are ready; the frames go on until stop().
     */
    public static void ready(MainFragment fragment) throws Exception {
        ready(fragment, 480, 800);
    }

    /** As ready(fragment), the GL view [width] x [height] pixels. */
    static void ready(MainFragment fragment, int width, int height) throws Exception {
        driver = new GlFrameDriver(fragment.getRootController().getGlHost().getRenderer(), width, height);
        driver.start();
        long end = System.currentTimeMillis() + 30_000;
        while (!fragment.isReady() && System.currentTimeMillis() < end) idle();
        assertTrue("main screen ready", fragment.isReady());
    }

    /** Opens the overflow menu, as its button does, and clicks the item of the given id. */
    public static void clickMenuItem(MainFragment fragment, int itemId) {
        fragment.getMenuController().open();
        PopupWindow popup = ReflectionHelpers.getField(fragment.getMenuController(), "popup");
        ListView list = popup.getContentView().findViewById(R.id.overflow_menu_list);
        int position = 0;
        while (((ListItem) list.getAdapter().getItem(position)).getItemId() != itemId) position++;
        list.performItemClick(null, position, position);
    }

    public static void stop() throws Exception {
        if (driver != null) driver.stop();
        driver = null;
        HostTestSupport.resetHost();
    }

    /** Runs the main looper's clock, then waits for the GL thread's next frame (once ready() runs). */
    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        if (driver != null) {
            driver.drawFrame();
        } else {
            Thread.sleep(20);
        }
    }

    /** Waits until the main screen shows the place gn:[id] with the current weather the server gave for it. */
    static void waitForPlace(AppBase app, String id) throws InterruptedException {
        CurrentWeather weather = app.getModel().getMomentModel().weather;
        Callable<Boolean> shown = () -> ("gn:" + id).equals(app.getModel().getLocation().getResolvedId())
                && weather.hasWeather && ("local-" + id).equals(weather.getStationId());
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end && !call(shown)) idle();
        assertTrue(id + " shown with its weather", call(shown));
    }

    /**
     * Once the wait screen is gone, a tap on the GL view at the middle of the control as it shows
     * now, which is in the window.
     */
    static void tap(AppBase app, Callable<UiControl> control) throws InterruptedException {
        Callable<Boolean> waiting = () -> app.getGlHost().getWaitScreenController().getWaitScreen().isVisible();
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end && call(waiting); ) idle();
        float[] at = call(() -> {
            UiControl c = control.call();
            Matrix2 p = c.localToGlobal(new Matrix2(c.getWidth() / 2, c.getHeight() / 2));
            return new float[]{p.x, p.y};
        });
        assertTrue(at[0] + "," + at[1] + " in the window", at[0] >= 0 && at[1] >= 0);
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            app.getGlHost().surfaceView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0], at[1], 0));
            idle();
        }
    }

    /** Runs the block on the GL thread, where the screen's model and stage live. */
    public static <T> T call(Callable<T> block) {
        return driver.call(block);
    }
}
