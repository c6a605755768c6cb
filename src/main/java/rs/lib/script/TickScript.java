package rs.lib.script;

import rs.lib.mp.event.Event;

/**
 * A script that does its work in doTick() while it runs and plays; it finishes when a subclass
 * calls finish().
 */
public class TickScript extends Script {

    @Override
    protected void doTick(long deltaMs) {
        onTick(new Event("tick"));
    }

    /**
     * Called on every tick while the script runs and plays; the step is getTicker().deltaMs.
     */
    protected void onTick(Event event) {
    }
}
