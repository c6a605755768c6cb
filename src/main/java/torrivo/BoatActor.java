/*
 * Boat sprite whose horizontal velocity, and therefore its facing, comes from a signed speed.
 */
package torrivo;

import rs.lib.gl.actor.Actor2d;
import rs.lib.mp.pixi.DisplayObject;

public class BoatActor extends Actor2d {
    private float speed = 1f;

    public BoatActor(DisplayObject dob) {
        super(dob);
        this.name = "boat";
    }

    private void updateFlip() {
        // vx is speed times 20 and the sprite mirrors when it is negative; for example, speed −3
        // gives vx −60, flipped.
        this.vx = this.speed * 20;
        this.setFlipX(this.vx < 0);
    }

    public void setSpeed(float value) {
        // Equal values skip the update, so vx is only set once a speed other than the current one
        // arrives.
        if (this.speed == value) return;
        this.speed = value;
        this.updateFlip();
    }
}
