package app.datetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A timer ticks on its thread's looper; its delta is the wall-clock time since the last tick or
 * start.
 */
@RunWith(RobolectricTestRunner.class)
public class PeriodicTimerTest {

    @Test
    public void firstTickAfterARestartCountsFromTheRestart() throws Exception {
        PeriodicTimer timer = new PeriodicTimer(100);
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        timer.stop();
        // a pause of 2 s, as while the screen is away
        Thread.sleep(2000);
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, timer.getTickCount());
        assertTrue("delta " + timer.getDeltaMs(), timer.getDeltaMs() < 1000);
    }
}
