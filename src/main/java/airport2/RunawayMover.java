package airport2;

import rs.lib.gl.actor.Actor2d;
import rs.lib.script.ScriptBase;

/**
 * Base for the scripts that move the single actor owned by a PlanePart.
 */
public class RunawayMover extends ScriptBase  {
    protected PlanePart landscape;

    /**
     * Wall-clock time of the last tick, in ms; the movers measure each step from it.
     */
    protected long lastTimeMs;

    public RunawayMover (PlanePart landscape) {
        this.landscape = landscape;
    }

    public Actor2d getCar() {
        return landscape.getActor();
    }

    public PlanePart getLandscape() {
        return landscape;
    }
}
