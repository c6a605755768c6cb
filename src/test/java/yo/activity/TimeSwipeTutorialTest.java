/*
 * Checks that the main screen shows the time-swipe tutorial's arrow once a home is set. The
 * weather server runs for the whole class, and each test chooses a home before it builds
 * MainActivity. A GlFrameDriver then draws the landscape renderer's frames at 480x800. The test
 * waits in real time, first for the fragment to be ready and then for a child named "swipe_arrow"
 * on the GL screen.
 */
package yo.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.HostApplication;
import app.backstack.MainFragment;
import app.main.AppBase;
import render.GlFrameDriver;
import weatherserver.WeatherServer;
import yo.app.start.HostTestSupport;

/**
 * The main screen's first run with a home chosen: the time-swipe tutorial starts 5 s after the
 * screen shows, its finger and arrow (from the tutorial atlas) over the landscape.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class TimeSwipeTutorialTest {
    /**
     * Set only after the activity exists, so tearDown and idle check it for null.
     */
    private GlFrameDriver driver;

    @BeforeClass
    public static void startServer() {
        WeatherServer.start();
    }

    @AfterClass
    public static void stopServer() {
        WeatherServer.stop();
    }

    @After
    public void tearDown() throws Exception {
        // Stop the frame driver before the host reset, so no frame is drawn into a host that is
        // being torn down.
        if (driver != null) driver.stop();
        HostTestSupport.resetHost();
    }

    private void idle() throws InterruptedException {
        // Each call moves the paused main looper 20 ms forward and then draws one frame, so the
        // tutorial's 5 s start delay takes about 250 calls of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        if (driver != null) {
            driver.drawFrame();
        } else {
            Thread.sleep(20);
        }
    }

    @Test
    public void tutorialShowsItsSwipeArrow() throws Exception {
        HostTestSupport.chooseHome("gn:2643743");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        AppBase app = fragment.getRootController();
        driver = new GlFrameDriver(app.getGlHost().getRenderer(), 480, 800);
        driver.start();
        // Both deadlines are wall-clock time, not looper time, and cover the real background load.
        long end = System.currentTimeMillis() + 30_000;
        while (!fragment.isReady() && System.currentTimeMillis() < end) idle();
        end = System.currentTimeMillis() + 15_000;
        while (driver.call(() -> app.getGlHost().screen.getChildByNameOrNull("swipe_arrow")) == null && System.currentTimeMillis() < end) idle();
        // Repeating the lookup makes a timeout fail here with null instead of passing silently.
        assertNotNull(driver.call(() -> app.getGlHost().screen.getChildByNameOrNull("swipe_arrow")));
    }
}
