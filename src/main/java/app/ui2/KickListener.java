/*
 * Declares the callbacks for resetting, playing sounds, attaching sprites, moving, stopping and
 * releasing.
 */
package app.ui2;

import rs.lib.mp.pixi.Texture;

public interface KickListener {
    void reset();

    void playSound(String name);

    void attachSprite(int attachID, Texture img, boolean asFirst);

    void moveTo(int x, int y);

    void stop();


    void release();
}
