package app.datetime;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;

/**
 * Frame ticker of a landscape: the frame loop calls tick(deltaMs) once a frame, and the ticker
 * keeps the time, the last delta and dispatches onTick (the other dispatcher names are the same
 * dispatcher). While disabled, ticks are ignored.
 */
public class Ticker {

    public final EventDispatcher<Event> onTick = new EventDispatcher<>();
    public final EventDispatcher<Event> event = onTick;
    public final EventDispatcher<Event> tickEvent = onTick;
    public final EventDispatcher<Event> signal = onTick;
    public final EventDispatcher<Event> updateEvent = onTick;

    /**
     * Milliseconds of the last tick, after the speed is applied.
     */
    public long delta = 0;
    public long deltaMs = 0;

    /**
     * The last delta in milliseconds, as a float.
     */
    public float deltaTime = 0;

    /**
     * Time scale: 1 is real time, 2 runs twice as fast.
     */
    public float speed = 1f;

    private long myTime = 0;
    private boolean myIsEnabled = true;

    /**
     * Advances the time by deltaMs * speed and dispatches onTick.
     */
    public void tick(long deltaMs) {
        if (!myIsEnabled) return;
        long d = (long) (deltaMs * speed);
        this.delta = d;
        this.deltaMs = d;
        this.deltaTime = d;
        myTime += d;
        onTick.dispatch(new Event("tick"));
    }

    /**
     * Ticker time in milliseconds: the sum of all the deltas.
     */
    public long getTime() {
        return myTime;
    }

    public boolean isEnabled() {
        return myIsEnabled;
    }

    public void setEnabled(boolean value) {
        myIsEnabled = value;
        if (!value) {
            delta = 0;
            deltaMs = 0;
            deltaTime = 0;
        }
    }

    @Override
    public String toString() {
        return "time=" + myTime + ", delta=" + delta + ", speed=" + speed + ", enabled=" + myIsEnabled;
    }
}
