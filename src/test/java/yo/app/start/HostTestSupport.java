package yo.app.start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;

import app.core.HostController;
import app.location.LocationInfoCollection;
import app.location.LocationInfoDownloadTask;
import app.location.LocationManager2;
import app.location.LocationPoint;
import app.host.HostLoadTask;

/**
 * Robolectric starts a new Application for each test in the same JVM, while the host is made once
 * per process: tests that run with app.HostApplication call this afterwards, so the next test's
 * Application creates and loads its own host.
 */
public final class HostTestSupport {
    private HostTestSupport() {
    }

    /**
     * Runs the main looper until the Application's host load has finished (its background work
     * runs meanwhile), for at most 20 seconds.
     */
    public static HostController waitForHost() throws InterruptedException {
        HostController host = HostController.getInstance();
        long end = System.currentTimeMillis() + 20_000;
        while (!host.isLoaded() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("host loaded", host.isLoaded());
        return host;
    }

    /**
     * Makes the location the fixed home, as "set as home" in the location search does: its info
     * is downloaded from the local server first (at most 20 seconds).
     */
    public static void chooseHome(String locationId) throws InterruptedException {
        LocationManager2 locations = waitForHost().getLocationManager();
        LocationInfoDownloadTask download = new LocationInfoDownloadTask(new LocationPoint(locationId));
        download.start();
        long end = System.currentTimeMillis() + 20_000;
        while (!download.isFinished() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("home downloaded", download.isSuccess());
        locations.setAutoLocation(false);
        locations.setFixedHomeId2(locationId);
        locations.apply();
    }

    /**
     * Also runs what the test left posted on the main looper (Robolectric drops it before the next
     * test, while the app's static main-thread scheduler would still count it as pending).
     */
    public static void resetHost() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The location infos are process-wide: the next test's host (or none) listens anew.
        LocationInfoCollection.INSTANCE.getChangeEvent().clear2();
        HostController.instance = null;
        Field initialized = HostLoadTask.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
    }
}
