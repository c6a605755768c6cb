package torrivo;

import rs.lib.gl.actor.Actor2d;
import rs.lib.mp.pixi.DisplayObject;

/**
 * A yacht on the sea: it sails with the wind, so its speed (and the side it faces) follows the
 * wind speed factor the spawner gives it.
 */
public class YachtActor extends Actor2d {
    private float speed = 1f;

    public YachtActor(DisplayObject dob) {
        super(dob);
        this.name = "yacht";
        updateFlip();
    }

    private void updateFlip() {
        // Horizontal speed is 20 times the speed value; a negative speed sails left, mirrored.
        this.vx = this.speed * 20;
        this.setFlipX(this.vx < 0);
    }

    public void setSpeed(float value) {
        if (this.speed == value) return;
        this.speed = value;
        this.updateFlip();
    }

    public float getSpeed() {
        return speed;
    }
}
