package rs.lib.task2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.EventListener;

/**
 * Runs a task for at most timeoutMs (0 = no limit). When the task finishes first, this task
 * finishes with its outcome. When the time runs out first, timedOut is set, onTimeoutSignal is
 * sent, and this task finishes: with a "timeout" error, or without one when finishOnTimeout is
 * set. The task itself keeps running after a timeout.
 */
public class TimeoutTask extends Task2 {
    @SuppressWarnings("rawtypes")
    public final EventDispatcher onTimeoutSignal = new EventDispatcher();

    public boolean timedOut;

    private final long timeoutMs;
    private final Task2 task;
    private boolean finishOnTimeout;

    private final Function0<Unit> timeoutAction = () -> {
        onTimeout();
        return Unit.INSTANCE;
    };

    private final EventListener<Event> taskFinishListener = e -> onTaskFinish();

    public TimeoutTask(long timeoutMs, Task2 task) {
        this.timeoutMs = timeoutMs;
        this.task = task;
    }

    public final Task2 getTask() {
        return task;
    }

    public final long getTimeoutMs() {
        return timeoutMs;
    }

    public final boolean getFinishOnTimeout() {
        return finishOnTimeout;
    }

    public final void setFinishOnTimeout(boolean value) {
        finishOnTimeout = value;
    }

    @Override
    protected void doStart() {
        timedOut = false;
        task.onFinishSignal.add2(taskFinishListener);
        if (task.isFinished() && !task.isRunning()) {
            onTaskFinish();
            return;
        }
        if (timeoutMs > 0) {
            getThreadController().scheduleDelayed(timeoutAction, timeoutMs);
        }
        if (!task.isRunning()) task.start();
    }

    private void onTaskFinish() {
        task.onFinishSignal.remove3(taskFinishListener);
        getThreadController().removeTask(timeoutAction);
        if (!isRunning()) return;
        RsError error = task.getError();
        if (error != null) {
            errorFinish(error);
        } else {
            done();
        }
    }

    private void onTimeout() {
        if (!isRunning()) return;
        timedOut = true;
        task.onFinishSignal.remove3(taskFinishListener);
        //noinspection unchecked
        onTimeoutSignal.dispatch(new Event("timeout"));
        if (!isRunning()) return;
        if (finishOnTimeout) {
            done();
        } else {
            errorFinish(new RsError("timeout", "Timeout", "timeoutMs=" + timeoutMs + ", task=" + task));
        }
    }

    @Override
    protected void doCancel() {
        getThreadController().removeTask(timeoutAction);
        task.onFinishSignal.remove3(taskFinishListener);
        if (task.isRunning() && task.isCancellable()) task.cancel();
    }

    @Override
    public String toString() {
        return super.toString() + ", timeoutMs=" + timeoutMs;
    }
}
