package app.datetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.clockwidget.UpdateTimer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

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

    /** An UpdateTimer dispatches onTick once a second while started, with or without a callback. */
    @Test
    public void updateTimerTicksItsListenersOncePerSecond() {
        int[] ticks = new int[2];
        UpdateTimer plain = new UpdateTimer();
        plain.onTick.add((EventListener<Event>) e -> ticks[0]++);
        UpdateTimer withCallback = new UpdateTimer(() -> kotlin.Unit.INSTANCE);
        withCallback.onTick.add((EventListener<Event>) e -> ticks[1]++);
        plain.start();
        withCallback.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(2, ticks[0]);
        assertEquals(2, ticks[1]);
    }
}
