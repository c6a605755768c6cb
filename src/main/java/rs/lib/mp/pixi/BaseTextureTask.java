package rs.lib.mp.pixi;

import rs.lib.task2.Task2;

/**
 * A task that loads (or downloads, or builds) the pixels of one texture.
 */
public abstract class BaseTextureTask extends Task2 {
    private Texture texture;

    /**
     * The texture being loaded; set by the subclass before the task starts.
     */
    public Texture getTexture() {
        return texture;
    }

    public void setTexture(Texture value) {
        texture = value;
    }

    /**
     * Makes a fresh load task for the same texture, for example to reload it after the GL context
     * was lost.
     */
    public abstract static class Builder {
        public abstract BaseTextureTask create();
    }
}
