package randomness

import random.RandomSource

object RandomSourceFactory {
    /**
     * A random source that repeats its sequence for the same seed.
     */
    @JvmStatic
    fun create(seed: Long): RandomSource = RandomSource(seed)

    @JvmStatic
    fun create(seed: Int): RandomSource = RandomSource(seed.toLong())
}
