package sound

/**
 * Plays short sound effects by asset path: volume 0..1, pan -1 (left)..1 (right), loop count.
 */
interface SoundEffectPlayer {
    fun play(path: String, volume: Float, pan: Float, loop: Int)
}
