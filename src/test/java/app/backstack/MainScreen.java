package app.backstack;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.location.LocationInfoDownloadTask;
import app.location.LocationManager2;
import app.location.LocationPoint;
import yo.activity.MainActivity;
import yo.app.start.HostTestSupport;

/**
 * Starts MainActivity as Android does, with London as the chosen home, after the host load, and
 * returns its main screen. No GL frames are driven, so the main screen's model and landscape are
 * not made here (MainActivityTest drives them).
 */
final class MainScreen {
    /** The started screen's activity, as Android drives its lifecycle. */
    static ActivityController<MainActivity> activity;

    private MainScreen() {
    }

    static MainFragment start(Intent intent) throws Exception {
        LocationManager2 locations = HostTestSupport.waitForHost().getLocationManager();
        LocationInfoDownloadTask download = new LocationInfoDownloadTask(new LocationPoint("gn:2643743"));
        download.start();
        while (!download.isFinished()) idle();
        locations.setAutoLocation(false);
        locations.setFixedHomeId2("gn:2643743");
        locations.apply();
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        for (int i = 0; i < 25; i++) idle();
        assertTrue(activity.get().getCurrentFragment() instanceof MainFragment);
        return (MainFragment) activity.get().getCurrentFragment();
    }

    static void stop() throws Exception {
        HostTestSupport.resetHost();
    }

    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(20);
    }
}
