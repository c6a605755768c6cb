package app.datetime;

import android.os.Handler;
import android.os.Looper;

import app.config2.Dispatcher;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.thread.ThreadController;

/**
 * A timer that dispatches onTick every delay milliseconds on the thread that created it (through
 * that thread's Looper, or its thread controller where it has no Looper, as the GL thread). With
 * repeatCount > 0 it stops by itself after that many ticks; 0 repeats until stopped.
 */
public class PeriodicTimer {

    private static int ourUinCounter = 0;

    /**
     * Unique number of the timer, for logs.
     */
    public final int uin = ++ourUinCounter;

    /**
     * Dispatched on every tick. The other names are the same dispatcher.
     */
    public final EventDispatcher<Event> onTick = new EventDispatcher<>();
    public final EventDispatcher<Event> tick = onTick;
    public final EventDispatcher<Event> tickEvent = onTick;
    public final EventDispatcher<Event> timerEvent = onTick;
    public final EventDispatcher<Event> tickSignal = onTick;
    public final EventDispatcher<Event> event = onTick;
    public final EventDispatcher<Event> events = onTick;
    public final EventDispatcher<Event> dispatcher = onTick;
    public final EventDispatcher<Event> out = onTick;
    public final EventDispatcher<Event> finishSignal = onTick;
    public final EventDispatcher<Event> changeEvent = onTick;

    private long myDelay;
    private int myRepeatCount;
    private int myCurrentCount = 0;
    private boolean myIsRunning = false;
    private boolean myIsDisposed = false;

    private long myStartMs = 0;
    private long myLastTickMs = 0;
    private long myDeltaMs = 0;

    private Handler myHandler;
    private final ThreadController myController;

    private final Runnable myTickRunnable = new Runnable() {
        @Override
        public void run() {
            if (!myIsRunning) return;
            doTick();
            if (myIsRunning) {
                schedule();
            }
        }
    };

    private final Function0<Unit> myTickTask = () -> {
        myTickRunnable.run();
        return Unit.INSTANCE;
    };

    public PeriodicTimer(long delay) {
        this(delay, 0);
    }

    public PeriodicTimer(long delay, int repeatCount) {
        myDelay = delay;
        myRepeatCount = repeatCount;
        Looper looper = Looper.myLooper();
        myController = looper == null ? Dispatcher.getThreadController() : null;
        if (looper != null) {
            myHandler = new Handler(looper);
        }
    }

    private void schedule() {
        unschedule();
        if (myController != null) {
            myController.scheduleDelayed(myTickTask, myDelay);
        } else {
            getHandler().postDelayed(myTickRunnable, myDelay);
        }
    }

    private void unschedule() {
        if (myController != null) {
            myController.removeTask(myTickTask);
        } else if (myHandler != null) {
            myHandler.removeCallbacks(myTickRunnable);
        }
    }

    private Handler getHandler() {
        if (myHandler == null) {
            Looper looper = Looper.myLooper();
            if (looper == null) looper = Looper.getMainLooper();
            myHandler = new Handler(looper);
        }
        return myHandler;
    }

    private void doTick() {
        long now = System.currentTimeMillis();
        myDeltaMs = myLastTickMs == 0 ? now - myStartMs : now - myLastTickMs;
        myLastTickMs = now;
        myCurrentCount++;
        if (myRepeatCount > 0 && myCurrentCount >= myRepeatCount) {
            // stops before the dispatch, so a listener may start the timer again
            stopInternal();
        }
        onTick.dispatch(new Event("tick"));
    }

    /**
     * Ticks now, without waiting for the delay.
     */
    public void tick() {
        if (myIsDisposed) return;
        if (myStartMs == 0) myStartMs = System.currentTimeMillis();
        doTick();
    }

    public void start() {
        if (myIsDisposed) {
            throw new IllegalStateException("PeriodicTimer is disposed");
        }
        if (myIsRunning) return;
        if (myRepeatCount > 0 && myCurrentCount >= myRepeatCount) {
            // a finished timer starts over
            myCurrentCount = 0;
        }
        myIsRunning = true;
        long now = System.currentTimeMillis();
        if (myStartMs == 0) myStartMs = now;
        myLastTickMs = now;
        schedule();
    }

    private void stopInternal() {
        myIsRunning = false;
        unschedule();
    }

    public void stop() {
        if (!myIsRunning) return;
        stopInternal();
    }

    public void cancel() {
        stop();
    }

    /**
     * Stops the timer and sets the tick count back to 0.
     */
    public void reset() {
        stopInternal();
        myCurrentCount = 0;
        myStartMs = 0;
        myLastTickMs = 0;
        myDeltaMs = 0;
    }

    public void dispose() {
        stopInternal();
        myIsDisposed = true;
    }

    public boolean isDisposed() {
        return myIsDisposed;
    }

    public boolean isRunning() {
        return myIsRunning;
    }

    public boolean getRunning() {
        return myIsRunning;
    }

    public void setRunning(boolean value) {
        if (value) start();
        else stop();
    }

    public void setPlay(boolean value) {
        setRunning(value);
    }

    public void play() {
        start();
    }

    public void setTicking(boolean value) {
        setRunning(value);
    }

    public boolean isActive() {
        return myIsRunning;
    }

    public boolean getActive() {
        return myIsRunning;
    }

    public void setActive(boolean value) {
        setRunning(value);
    }

    public boolean isPlaying() {
        return myIsRunning;
    }

    public void setPlaying(boolean value) {
        setRunning(value);
    }

    public long getDelay() {
        return myDelay;
    }

    /**
     * A running timer restarts its wait with the new delay.
     */
    public void setDelay(long value) {
        if (myDelay == value) return;
        myDelay = value;
        if (myIsRunning) {
            schedule();
        }
    }

    public long getDelayMs() {
        return getDelay();
    }

    public void setDelayMs(long value) {
        setDelay(value);
    }

    public long getPeriod() {
        return getDelay();
    }

    public void setPeriod(long value) {
        setDelay(value);
    }

    public void setInterval(long value) {
        setDelay(value);
    }

    public int getRepeatCount() {
        return myRepeatCount;
    }

    public void setRepeatCount(int value) {
        myRepeatCount = value;
    }

    /**
     * Ticks since start or the last reset.
     */
    public int getCurrentCount() {
        return myCurrentCount;
    }

    public int getTickCount() {
        return myCurrentCount;
    }

    /**
     * Time of all the repeats, delay * repeatCount (one delay when the timer repeats forever).
     */
    public long getDuration() {
        return myDelay * Math.max(1, myRepeatCount);
    }

    /**
     * Milliseconds since the timer was first started after a reset.
     */
    public long getElapsedMs() {
        if (myStartMs == 0) return 0;
        return System.currentTimeMillis() - myStartMs;
    }

    /**
     * Milliseconds between the last two ticks (the first tick counts from the start).
     */
    public long getDeltaMs() {
        return myDeltaMs;
    }

    public long tickDelta() {
        return myDeltaMs;
    }
}
