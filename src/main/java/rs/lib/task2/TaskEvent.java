package rs.lib.task2;

import rs.lib.mp.event.Event;

/**
 * What a task sends: start, progress, label change, error and finish. An ERROR event may be
 * answered with a retry through its errorRetryCallback; after the event has been sent, its retry
 * check decides what happens when nobody took the retry (Task2 finishes the task).
 */
public class TaskEvent extends Event {

    public enum TaskEventType {
        START, PROGRESS, LABEL_CHANGE, ERROR, FINISH, LAUNCH;

        public static TaskEventType start() {
            return START;
        }
    }

    /**
     * Decides, for an ERROR event, between a retry (isRetry) and giving up.
     */
    public interface ErrorRetryCallback {
        void onErrorRetry(boolean isRetry, boolean restart);

        default void retry(boolean restart, boolean silent) {
            onErrorRetry(true, restart);
        }
    }

    public static TaskEventType launchEventType() {
        return TaskEventType.LAUNCH;
    }

    private final TaskEventType taskEventType;
    private Task2 target;
    private int units;
    private int totalUnits;
    private int depth;
    private ErrorRetryCallback errorRetryCallback;
    private Runnable errorRetryCheck;
    private boolean retryHandled;
    private boolean dispatched;

    public TaskEvent(TaskEventType type) {
        super(type.name().toLowerCase());
        this.taskEventType = type;
    }

    public final TaskEventType getTaskEventType() {
        return taskEventType;
    }

    public final Task2 getTarget() {
        return target;
    }

    public final void setTarget(Task2 target) {
        this.target = target;
    }

    /**
     * The task that sent the event.
     */
    public final Task2 getTask() {
        return target;
    }

    public final int getUnits() {
        return units;
    }

    public final void setUnits(int units) {
        this.units = units;
    }

    public final int getTotalUnits() {
        return totalUnits;
    }

    public final void setTotalUnits(int totalUnits) {
        this.totalUnits = totalUnits;
    }

    /**
     * How many parents hold this event; its retry check waits until all of them release it.
     */
    public final int getDepth() {
        return depth;
    }

    public final void setDepth(int depth) {
        this.depth = depth;
    }

    public final ErrorRetryCallback getErrorRetryCallback() {
        return errorRetryCallback;
    }

    public final void setErrorRetryCallback(ErrorRetryCallback callback) {
        this.errorRetryCallback = callback;
    }

    public final ErrorRetryCallback getRetryCallback() {
        return errorRetryCallback;
    }

    public final void setErrorRetryCheck(Runnable check) {
        this.errorRetryCheck = check;
    }

    public final boolean isRetryHandled() {
        return retryHandled;
    }

    /**
     * A listener that consumes the event takes over the retry decision.
     */
    @Override
    public void consume() {
        super.consume();
        retryHandled = true;
    }

    /**
     * A parent has handled the retry of the error it took over from this event.
     */
    public final void releaseError() {
        retryHandled = true;
    }

    /**
     * A parent lets go of the event; the check runs once nobody holds it and it has been sent.
     */
    public final void release() {
        if (depth > 0) depth--;
        if (depth == 0 && dispatched) runErrorRetryCheck();
    }

    @Override
    public void dispatchComplete() {
        dispatched = true;
        if (depth == 0) runErrorRetryCheck();
    }

    private void runErrorRetryCheck() {
        Runnable check = errorRetryCheck;
        if (check == null) return;
        errorRetryCheck = null;
        check.run();
    }

    @Override
    public String toString() {
        return "TaskEvent(" + taskEventType + ", task=" + target + ")";
    }
}
