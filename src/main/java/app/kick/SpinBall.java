/*
 * Pairs a life-icon sprite with its spin speed in radians per millisecond.
 */
package app.kick;

import rs.lib.mp.pixi.TextureQuad;

public class SpinBall {
    public TextureQuad sprite;
    public float spinSpeed;

    public SpinBall() {
        spinSpeed = 0.001f;
    }
}
