package rs.lib.script;

import app.datetime.PeriodicTimer;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

/**
 * Base of scripts that keep their own state and only override the do...() hooks. It owns a frame
 * timer (33 ms unless changed) that calls handleTick() while the script runs and plays.
 */
public abstract class ScriptBase extends Script {
    public final PeriodicTimer timer = new PeriodicTimer(33);

    private final EventListener<Event> tickListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            if (!isRunning) return;
            handleTick(e);
        }
    };

    @SuppressWarnings("rawtypes")
    private final EventListener stateListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            validateTimer();
        }
    };

    @SuppressWarnings("unchecked")
    public ScriptBase() {
        timer.onTick.add(tickListener);
        onStartSignal.add(stateListener);
        onFinishSignal.add(stateListener);
    }

    /**
     * One frame of the script; called by the timer while the script runs and plays.
     */
    protected void handleTick(Event e) {
    }

    @Override
    protected void doPlay(boolean play) {
        validateTimer();
    }

    @Override
    protected void doDispose() {
        timer.onTick.remove(tickListener);
        timer.dispose();
    }

    private void validateTimer() {
        if (timer.isDisposed()) return;
        timer.setRunning(isRunning && isPlay());
    }
}
