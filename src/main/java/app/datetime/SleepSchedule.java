package app.datetime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Moment;

/**
 * Daily schedule over a moment: the state is the value of the last entry whose hour is not after
 * the moment's local hour; before the first entry of the day the last entry of the previous day
 * holds. onChange is dispatched when the state changes, either because the moment changed or
 * because live time passed an entry (checked every minute).
 */
public class SleepSchedule {

    public final EventDispatcher<Event> onChange = new EventDispatcher<>();

    private Moment myMoment;
    private List<ScheduleEntry> myEntries = new ArrayList<>();
    private String myState = null;
    private PeriodicTimer myTimer;
    private boolean myIsDisposed = false;

    private final EventListener<Event> onMomentChange = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            update();
        }
    };

    private final EventListener<Event> onTimerTick = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            update();
        }
    };

    public SleepSchedule() {
    }

    public SleepSchedule(Moment moment) {
        setMoment(moment);
    }

    public void setMoment(Moment moment) {
        if (myMoment == moment) return;
        if (myMoment != null) {
            myMoment.onChange.remove(onMomentChange);
        }
        myMoment = moment;
        if (myMoment != null) {
            myMoment.onChange.add(onMomentChange);
            if (myTimer == null) {
                myTimer = new PeriodicTimer(60000);
                myTimer.onTick.add(onTimerTick);
                myTimer.start();
            }
        }
        update();
    }

    public Moment getMoment() {
        return myMoment;
    }

    public void setEntries(List<ScheduleEntry> entries) {
        List<ScheduleEntry> copy = new ArrayList<>(entries);
        Collections.sort(copy, (a, b) -> Float.compare(a.time, b.time));
        myEntries = copy;
        update();
    }

    public void setSchedule(List<ScheduleEntry> entries) {
        setEntries(entries);
    }

    public List<ScheduleEntry> getEntries() {
        return myEntries;
    }

    /**
     * The current value, or null while there is no moment or no entry.
     */
    public String getState() {
        return myState;
    }

    public String getCurrentValue() {
        return myState;
    }

    /**
     * The value for a local hour of the day.
     */
    public String findValue(float hour) {
        int n = myEntries.size();
        if (n == 0) return null;
        ScheduleEntry result = myEntries.get(n - 1);
        for (int i = 0; i < n; i++) {
            ScheduleEntry e = myEntries.get(i);
            if (e.time > hour) break;
            result = e;
        }
        return result.value;
    }

    private void update() {
        if (myIsDisposed) return;
        String state = null;
        if (myMoment != null) {
            state = findValue(myMoment.getLocalRealHour());
        }
        if (state == null ? myState == null : state.equals(myState)) return;
        myState = state;
        onChange.dispatch(new Event("change"));
    }

    public void dispose() {
        if (myIsDisposed) return;
        myIsDisposed = true;
        if (myMoment != null) {
            myMoment.onChange.remove(onMomentChange);
            myMoment = null;
        }
        if (myTimer != null) {
            myTimer.onTick.remove(onTimerTick);
            myTimer.dispose();
            myTimer = null;
        }
    }
}
