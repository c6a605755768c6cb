package app.datetime;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

/**
 * The landscape frame ticker as effects and town parts see it (garland, fir, street
 * controllers): onTick, tickEvent, deltaTime and getTime().
 */
public class LocationRecord extends BulbHost {
    private Timer myTimer;

    /**
     * Delayed actions that run on this ticker's time, so they wait while the ticker is off.
     */
    public Timer getTimer() {
        if (myTimer == null) myTimer = new Timer(this);
        return myTimer;
    }

    /**
     * Runs each scheduled action (run(false)) on the first tick at or after its delay, counted in
     * ticker time; cancel() drops a waiting action and runs it with run(true).
     */
    public static class Timer {
        private final Ticker myTicker;
        private final List<DelayedAction> myActions = new ArrayList<>();
        private boolean myIsListening = false;

        private final EventListener<Event> onTick = new EventListener<Event>() {
            @Override
            public void onEvent(Event e) {
                process();
            }
        };

        public Timer(Ticker ticker) {
            myTicker = ticker;
        }

        public DelayedAction schedule(DelayedAction action) {
            action.setMs(myTicker.getTime() + action.getDelay());
            myActions.add(action);
            updateListening();
            return action;
        }

        public void cancel(DelayedAction action) {
            if (action == null || !myActions.remove(action)) return;
            updateListening();
            action.run(true);
        }

        public int size() {
            return myActions.size();
        }

        private void process() {
            long time = myTicker.getTime();
            List<DelayedAction> due = null;
            for (DelayedAction a : myActions) {
                if (a.getMs() <= time) {
                    if (due == null) due = new ArrayList<>();
                    due.add(a);
                }
            }
            if (due == null) return;
            myActions.removeAll(due);
            updateListening();
            for (DelayedAction a : due) {
                a.run(false);
            }
        }

        private void updateListening() {
            boolean need = !myActions.isEmpty();
            if (need == myIsListening) return;
            myIsListening = need;
            if (need) {
                myTicker.onTick.add(onTick);
            } else {
                myTicker.onTick.remove(onTick);
            }
        }
    }
}
