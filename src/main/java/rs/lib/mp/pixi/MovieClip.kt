package rs.lib.mp.pixi

/**
 * A picture that shows one of its frames at a time; a player steps it with gotoFrame().
 */
abstract class MovieClip(firstFrame: TextureRegion) : TextureQuad(firstFrame) {
    abstract val frameCount: Int

    /**
     * The frame shown, 0-based.
     */
    abstract val frameIndex: Int

    /**
     * Shows the frame (0-based) and stops.
     */
    abstract fun gotoFrame(index: Int)

    abstract fun stop()
}
