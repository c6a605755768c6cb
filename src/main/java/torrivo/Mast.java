package torrivo;

import rs.lib.mp.pixi.DisplayObject;

/**
 * One swaying mast of the harbour: its display object, rest height, sway phase (radians), phase
 * speed and amplitude (degrees).
 */
public class Mast {
    public final DisplayObject display;
    public float baseY;
    public float angle;
    public float speed;
    public float amplitude;

    public Mast(DisplayObject display) {
        this.display = display;
    }
}
