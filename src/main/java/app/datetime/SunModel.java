package app.datetime;

/**
 * The ticker a landscape context owns (context.sun): every tick of the landscape goes through it,
 * and it can be passed wherever one of the ticker names is expected.
 */
public class SunModel extends LocationRecord {

    /**
     * The context is gone: the ticker stops and lets go of its listeners.
     */
    public void dispose() {
        setEnabled(false);
        onTick.clear2();
    }
}
