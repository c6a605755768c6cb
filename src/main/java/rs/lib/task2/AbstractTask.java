package rs.lib.task2;

/**
 * run and complete are final and only forward to the subclass hooks, with no state checks.
 */
public abstract class AbstractTask {

    public final void complete() {
        onComplete();
    }

    public final void run() {
        onRun();
    }

    protected abstract void onComplete();
    protected abstract void onRun();

}
