/*
 * Colored square quad that carries its own signed horizontal speed and direction.
 */
package app.building.windows;

import rs.lib.mp.pixi.ColorQuad;

public class LightSprite extends ColorQuad {

    public float speed;
    public boolean movesRight;

    public LightSprite(float width, float height) {
        this.setSize(width, height);
    }
}
