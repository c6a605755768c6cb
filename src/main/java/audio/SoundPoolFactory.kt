package audio

import android.media.AudioAttributes
import android.media.SoundPool

object SoundPoolFactory {
    /**
     * A sound pool with the arguments of the old SoundPool constructor: the stream type (for
     * example AudioManager.STREAM_MUSIC) becomes the audio attributes; srcQuality has no effect,
     * as in that constructor.
     */
    @JvmStatic
    fun createSoundPool(maxStreams: Int, streamType: Int, srcQuality: Int): SoundPool {
        val attributes = AudioAttributes.Builder()
            .setLegacyStreamType(streamType)
            .build()
        return SoundPool.Builder()
            .setMaxStreams(maxStreams)
            .setAudioAttributes(attributes)
            .build()
    }
}
