/*
 * Creates clips as SingleSound and sound players as SoundManager, each bound to the given asset
 * manager.
 */
package app.assets

import sound.SingleSound
import sound.SoundManager

object ClipFactory {
    fun createClip(manager: AssetManager2, path: String): Clip {
        return SingleSound(manager, path)
    }

    fun createSound(manager: AssetManager2): SoundBase {
        return SoundManager(manager)
    }
}
