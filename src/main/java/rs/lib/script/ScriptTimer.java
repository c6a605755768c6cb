package rs.lib.script;

/**
 * A DelayScript under the name its callers use: finishes after the delay of ticks.
 */
public class ScriptTimer extends DelayScript {
    public ScriptTimer() {
        super();
    }

    public ScriptTimer(long delayMs) {
        super(delayMs);
    }
}
