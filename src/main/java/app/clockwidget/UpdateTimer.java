/*
 * Runs a PeriodicTimer with a fixed delay of 1000 ms. On each tick it stops the timer, dispatches
 * onTick, resets the delay and starts the timer again, so every interval is counted from the end
 * of the handler. The callback constructor adds a second tick listener that invokes the given
 * function.
 */
package app.clockwidget;

import app.datetime.PeriodicTimer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class UpdateTimer {
    private final PeriodicTimer timer;
    private long updateDelay;
    public Signal<Event> onTick;

    public UpdateTimer() {
        // Tick handler; it is registered on the timer below
        EventListener<Event> tickHandler = new EventListener<Event>() {
            @Override
            public void onEvent(Event e) {
                // Stopping before dispatch and restarting after keeps a slow onTick listener from
                // overlapping with the next tick.
                UpdateTimer.this.timer.stop();
                UpdateTimer.this.onTick.dispatch(null);
                UpdateTimer.this.timer.setDelay(UpdateTimer.this.updateDelay);
                UpdateTimer.this.timer.start();
            }
        };
        onTick = new Signal<>();
        updateDelay = 1000;
        timer = new PeriodicTimer(updateDelay);
        timer.onTick.add(tickHandler);
    }

    private Function0<Unit> callback;
    /**
     * Label of the owner, for logs.
     */
    public String tag;

    /**
     * A timer that calls callback on every tick (once a second) while started.
     */
    public UpdateTimer(Function0<Unit> callback) {
        // Runs the no-argument constructor first, so timer exists before the callback listener is
        // added to it.
        this();
        this.callback = callback;
        timer.onTick.add(new EventListener<Event>() {
            @Override
            public void onEvent(Event e) {
                // Checked on each tick, so setting callback to null stops the calls without
                // removing the listener.
                if (UpdateTimer.this.callback != null) {
                    UpdateTimer.this.callback.invoke();
                }
            }
        });
    }

    public void start() {
        timer.start();
    }

    public void stop() {
        timer.stop();
    }

    /**
     * Starts counting the delay again from now.
     */
    public void restart() {
        timer.stop();
        timer.setDelay(updateDelay);
        timer.start();
    }

    public void cancel() {
        timer.cancel();
    }

    public boolean isActive() {
        return timer.isRunning();
    }
}
