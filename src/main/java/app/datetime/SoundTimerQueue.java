package app.datetime;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Queue of delayed sound actions. An added action runs (run(false)) once its delay has passed
 * while the queue plays; while paused the waiting time does not run. remove() drops an action
 * without running it; dispose() cancels the waiting actions with run(true).
 */
public class SoundTimerQueue {

    private static final long STEP_MS = 100;

    private final List<DelayedAction> myActions = new ArrayList<>();

    /**
     * Time of the queue: advances only while playing.
     */
    private long myTime = 0;
    private long myLastRealTime = 0;
    private boolean myIsPlay = false;
    private boolean myIsDisposed = false;
    private Handler myHandler;

    private final Runnable myStep = new Runnable() {
        @Override
        public void run() {
            process();
            if (myIsPlay && !myIsDisposed) {
                getHandler().postDelayed(this, STEP_MS);
            }
        }
    };

    public SoundTimerQueue() {
        Looper looper = Looper.myLooper();
        if (looper != null) myHandler = new Handler(looper);
    }

    private Handler getHandler() {
        if (myHandler == null) {
            Looper looper = Looper.myLooper();
            if (looper == null) looper = Looper.getMainLooper();
            myHandler = new Handler(looper);
        }
        return myHandler;
    }

    private void advance() {
        long now = System.currentTimeMillis();
        if (myIsPlay && myLastRealTime != 0) {
            myTime += now - myLastRealTime;
        }
        myLastRealTime = now;
    }

    public void add(DelayedAction action) {
        if (myIsDisposed) return;
        advance();
        action.setMs(myTime + action.getDelay());
        myActions.add(action);
    }

    public void remove(DelayedAction action) {
        myActions.remove(action);
    }

    /**
     * Runs the actions that are due. Called by the queue's own step and by sound controllers.
     */
    public void process() {
        if (myIsDisposed) return;
        advance();
        if (!myIsPlay) return;
        List<DelayedAction> due = null;
        for (DelayedAction a : myActions) {
            if (a.getMs() <= myTime) {
                if (due == null) due = new ArrayList<>();
                due.add(a);
            }
        }
        if (due == null) return;
        myActions.removeAll(due);
        for (DelayedAction a : due) {
            a.run(false);
        }
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    public void setPlay(boolean value) {
        if (myIsPlay == value) return;
        advance();
        myIsPlay = value;
        Handler h = getHandler();
        h.removeCallbacks(myStep);
        if (value && !myIsDisposed) {
            h.postDelayed(myStep, STEP_MS);
        }
    }

    public void setActive(boolean value) {
        setPlay(value);
    }

    public int size() {
        return myActions.size();
    }

    public void dispose() {
        if (myIsDisposed) return;
        myIsDisposed = true;
        myIsPlay = false;
        if (myHandler != null) myHandler.removeCallbacks(myStep);
        List<DelayedAction> list = new ArrayList<>(myActions);
        myActions.clear();
        for (DelayedAction a : list) {
            a.run(true);
        }
    }
}
