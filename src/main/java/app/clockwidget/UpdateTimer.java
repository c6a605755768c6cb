package app.clockwidget;

import app.datetime.PeriodicTimer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;

/**
 * Holds a one-second periodic timer and an onTick signal for listeners.
 */
public final class UpdateTimer {
    private final PeriodicTimer timer;
    private long updateDelay;
    public Signal<Event> onTick;

    public UpdateTimer() {
        // Tick handler; it is created but never registered
        new EventListener<Event>() {
            @Override
            public void onEvent(Event e) {
                // The timer is stopped before dispatching and restarted afterward with the current
                // delay, so a changed updateDelay takes effect on the next tick.
                UpdateTimer.this.timer.stop();
                UpdateTimer.this.onTick.dispatch(null);
                UpdateTimer.this.timer.setDelay(UpdateTimer.this.updateDelay);
                UpdateTimer.this.timer.start();
            }
        };
        onTick = new Signal<>();
        // The delay is in milliseconds. 1000 gives one tick per second.
        updateDelay = 1000;
        timer = new PeriodicTimer(updateDelay);
    }
}
