package sound

import android.content.Context

/**
 * The sound of one screen: the assets under assetsPath that its landscape plays from, with one
 * volume for all of them (the manager scale every sound of the landscape is multiplied by; 0
 * keeps them silent).
 */
class SoundPlayer(context: Context, assetsPath: String) : SoundEngine(assetsPath) {
    fun setVolume(volume: Float) {
        scale = volume
    }

    /**
     * The screen is gone: the sounds stop listening to this player.
     */
    fun release() {
        changed.removeAll()
        dispose()
    }
}
