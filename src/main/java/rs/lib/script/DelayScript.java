/*
 * A script that waits: doStart resets the elapsed count, each doTick adds that tick's
 * milliseconds, and the script finishes once the sum reaches the delay.
 */
package rs.lib.script;

/**
 * Finishes after delayMs of ticks while it plays. The time counts from start().
 */
public class DelayScript extends Script {
    private long delayMs;
    private long elapsedMs;

    public DelayScript() {
        this(0);
    }

    public DelayScript(long delayMs) {
        this.delayMs = delayMs;
    }

    public long getDelay() {
        return delayMs;
    }

    public void setDelay(long delayMs) {
        this.delayMs = delayMs;
    }

    public long getElapsedMs() {
        return elapsedMs;
    }

    @Override
    protected void doStart() {
        elapsedMs = 0;
        // A zero or negative delay ends the script during start, before any tick.
        if (delayMs <= 0) finish();
    }

    @Override
    protected void doTick(long deltaMs) {
        elapsedMs += deltaMs;
        // The check is reached-or-passed, so with a delay of 100 and ticks of 60 the script
        // finishes on the second tick, at 120.
        if (elapsedMs >= delayMs) finish();
    }
}
