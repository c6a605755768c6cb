/*
 * Writes two general options through a new options store backed by a file in a temporary folder,
 * and waits until that file has content. It then opens a second store on the same path, loads it
 * with OptionsLoader and checks that both values read back. Each wait idles the main looper
 * between polls, so work posted to it can run.
 */
package yo.lib.model.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings2.GeneralOptions;
import app.settings2.OptionsLoader;
import core.AppContext;

/**
 * Options written through the app's options store are saved to disk and read back by its loader.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsStoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Polls for up to 10 seconds, idling the main looper and sleeping 20 ms each round, and fails
     * with "timed out" if the condition is still false at the end.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void optionsWrittenAreReadBack() throws Exception {
        // Another test in the same process may have initialized AppContext already, so init runs
        // only when it has not.
        if (!AppContext.isInitialized()) AppContext.init(RuntimeEnvironment.getApplication());
        File file = new File(tmp.getRoot(), "options.json");

        Options options = Options.instantiate(file.getPath());
        // The new store has no file to load from, so it is marked loaded and opened to changes by
        // hand before any option is set.
        options.setLoaded(true);
        options.enableModifications();
        GeneralOptions.setRadarTrialDaysLeft(2);
        GeneralOptions.setImmersiveMode(true);
        // The length check matters as well as existence, since the file can exist before its
        // content is written.
        waitFor(() -> file.exists() && file.length() > 0);

        Options reloaded = Options.instantiate(file.getPath());
        OptionsLoader loader = new OptionsLoader();
        // The loader becomes the store's load task before it starts, so the wait on isLoaded
        // follows this load.
        reloaded.setLoadTask(loader);
        loader.start();
        waitFor(reloaded::isLoaded);

        assertEquals(2, GeneralOptions.getRadarTrialDaysLeft());
        assertTrue(GeneralOptions.isImmersiveMode());
    }
}
