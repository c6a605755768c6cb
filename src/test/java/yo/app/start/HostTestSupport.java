package yo.app.start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.core.HostController;
import app.guide.TimeSwipeTutorialGuide;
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
     * The device is online: the active network is a connected Wi-Fi with validated internet
     * (Robolectric's default network reports neither), as WorkManager's network constraint reads
     * it; the network callbacks registered so far hear of it.
     */
    public static void connectNetwork() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = shadowOf(manager);
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Network network = manager.getActiveNetwork();
        shadow.setNetworkCapabilities(network, capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadow.getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, capabilities);
        }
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
        // A host load the test left running would finish into the next test's host.
        HostController host = HostController.instance;
        long end = System.currentTimeMillis() + 20_000;
        while (host != null && host.getHost().isRunning() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The location infos are process-wide: the next test's host (or none) listens anew.
        LocationInfoCollection.INSTANCE.getChangeEvent().clear2();
        HostController.instance = null;
        Field initialized = HostLoadTask.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        // A main screen's time swipe tutorial is one per process until its screen is destroyed,
        // which a test's screen never is: the next test's main screen starts its own.
        Field tutorial = TimeSwipeTutorialGuide.class.getDeclaredField("instance");
        tutorial.setAccessible(true);
        tutorial.set(null, null);
    }
}
