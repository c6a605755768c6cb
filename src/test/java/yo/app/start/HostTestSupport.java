package yo.app.start;

import java.lang.reflect.Field;

import app.core.HostController;
import app.host.HostLoadTask;

/**
 * Robolectric starts a new Application for each test in the same JVM, while the host is made once
 * per process: tests that run with app.HostApplication call this afterwards, so the next test's
 * Application creates and loads its own host.
 */
public final class HostTestSupport {
    private HostTestSupport() {
    }

    public static void resetHost() throws Exception {
        HostController.instance = null;
        Field initialized = HostLoadTask.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
    }
}
