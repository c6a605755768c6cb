package rs.lib.task2;

/**
 * start and stop are final and only forward to the subclass hooks, with no state checks.
 */
public abstract class AbstractTask {

    public final void start() {
        onStart();
    }

    public final void stop() {
        onStop();
    }

    protected abstract void onStart();
    protected abstract void onStop();

}
