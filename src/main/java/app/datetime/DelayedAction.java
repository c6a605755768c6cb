/*
 * Abstract callback that carries a delay and an ms value set by its users; subclasses implement
 * run, which is told whether the action was cancelled.
 */
package app.datetime;

public abstract class DelayedAction {

    private long ms;

    private long delay;

    public DelayedAction(long delay) {
        this.delay = delay;
    }

    public abstract void run(boolean cancelled);

    public final long getDelay() {
        return this.delay;
    }

    public final long getMs() {
        return this.ms;
    }

    public final void setDelay(long delay) {
        this.delay = delay;
    }

    public final void setMs(long ms) {
        this.ms = ms;
    }
}
