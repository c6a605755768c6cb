/*
 * Shows one TextureRegion at a time from a fixed array, with each region acting as a frame.
 * gotoFrame and stop both halt playback.
 */
package rs.lib.mp.pixi

/**
 * The first region becomes the initial texture, so the array must hold at least one region.
 */
class SubTextureMovieClip(val subTextures: Array<TextureRegion>) : MovieClip(subTextures[0]) {
    private val frameStep = 1
    private val loop = true
    private var playing = false

    override val frameCount get() = subTextures.size
    override var frameIndex = 0
        private set

    init {
        isUpdateEnabled = true
    }

    override fun doUpdateTransform() {
        if (!playing) return

        // While playing, each update steps forward one region. With 4 regions, stepping past index
        // 3 shows region 0 again.
        var nextIndex = frameIndex + frameStep
        frameIndex = nextIndex
        if (loop) {
            if (nextIndex >= subTextures.size) {
                nextIndex %= subTextures.size
            }
        } else {
            if (nextIndex >= subTextures.size) {
                if (nextIndex > subTextures.size - 1) {
                    gotoFrame(subTextures.size - 1)
                }
                return
            }
        }
        subTexture = subTextures[nextIndex]
    }

    override fun gotoFrame(index: Int) {
        playing = false
        frameIndex = index
        // The displayed index wraps by the array size. With 4 regions, gotoFrame(5) stores 5 as
        // frameIndex but shows region 1.
        val index = index % subTextures.size
        subTexture = subTextures[index]
    }

    override fun stop() {
        playing = false
    }
}
