package app.coroutines3;

import java.util.ArrayDeque;

/**
 * The per-thread loop that runs undispatched resumes one after another instead of nesting them.
 * While the loop is in use (use count above zero) new tasks are queued and run by
 * processUnconfinedEvent().
 */
public class EventLoop {
    private final ArrayDeque<DispatchedTask<?>> unconfinedQueue = new ArrayDeque<DispatchedTask<?>>();
    private long unconfinedUseCount;
    private long useCount;

    public boolean isUnconfinedLoopActive() {
        return unconfinedUseCount > 0;
    }

    public void dispatchUnconfined(DispatchedTask<?> task) {
        unconfinedQueue.addLast(task);
    }

    public void incrementUseCount(boolean unconfined) {
        if (unconfined) unconfinedUseCount++;
        else useCount++;
    }

    public void decrementUseCount(boolean unconfined) {
        if (unconfined) {
            if (unconfinedUseCount > 0) unconfinedUseCount--;
        } else if (useCount > 0) {
            useCount--;
        }
    }

    /**
     * Runs the next queued task; false when the queue was empty.
     */
    public boolean processUnconfinedEvent() {
        DispatchedTask<?> task = unconfinedQueue.pollFirst();
        if (task == null) return false;
        task.run();
        return true;
    }
}
