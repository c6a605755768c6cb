package rs.lib.script;

/**
 * A DelayScript under the name its callers use: finishes after the delay of ticks.
 */
public class TimerScript extends DelayScript {
    public TimerScript() {
        super();
    }

    public TimerScript(long delayMs) {
        super(delayMs);
    }
}
