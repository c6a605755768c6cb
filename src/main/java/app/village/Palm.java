/*
 * Bundles the two motions of one palm clip: a WindSway on the whole container, with a random
 * period from 4 to 5 and damping 0.9, and a LeavesSway for its leaf children.
 */
package app.village;

import app.physics.WindSway;
import rs.lib.mp.pixi.DisplayObjectContainer;

public class Palm {
    private LeavesSway leaves;
    private WindSway swayer;

    public Palm(DisplayObjectContainer root) {
        this.swayer = new WindSway(root);
        this.swayer.setName(root.name);
        this.swayer.setPeriod((float) (Math.random() + 4.0d));
        this.swayer.setDamping(0.9f);
        this.leaves = new LeavesSway(root);
    }

    /**
     * Stopping the leaves also unsubscribes their timer listener, and PalmsPart calls this on
     * detach.
     */
    public void update() {
        this.swayer.update();
        this.leaves.stop();
    }

    public LeavesSway getLeaves() {
        return this.leaves;
    }

    public WindSway getSway() {
        return this.swayer;
    }
}
