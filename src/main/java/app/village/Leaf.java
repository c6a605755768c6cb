/*
 * Pairs a display clip with its current sway phase.
 */
package app.village;

import rs.lib.mp.pixi.DisplayObject;

public class Leaf {
    public float angle = 0.0f;
    public DisplayObject clip;

    public Leaf(DisplayObject clip2) {
        this.clip = clip2;
    }
}
