package app.random

import app.config2.Log2
import kotlin.math.floor
import kotlin.random.Random

// Random number generator which provides a set of pseudo random values with a pre-defined seed
class RandomGenerator(seed: Float) {
    private var seed: Float = 0f
    private var state: Long = 0

    init {
        setSeed(seed)
    }

    // Returns int value between 0 and 2147483646, inclusively
    private fun nextSeed(): Float {
        // Multiplicative congruential step with multiplier 16807 modulo 2^31-1, so the state stays
        // below Int.MAX_VALUE.
        state = (state * 16807) % (Int.MAX_VALUE)
        seed = state.toFloat()
        return seed
    }

    // Returns float value between 0 and 0.99999(excluding 1)
    fun nextFloat() = nextSeed() / (Int.MAX_VALUE)

    // Synonym for function nextFloat()
    fun nextValue() = nextFloat()

    fun setIntSeed(value: Float) {
        var seed = value
        if (seed < 0 || seed > 2_147_483_647) {
            Log2.i("RandomGenerator.setIntSeed(). Unexpected seed value. seed=" + seed + ", seed is assigned random value")
            seed = Random.nextFloat()
        }
        // Adding 1 keeps a zero input from becoming a zero state, which the multiply step would
        // never leave.
        this.seed = seed + 1
        state = seed.toLong() + 1
    }

    fun setSeed(value: Float) {
        var seed = value
        if (seed.isNaN()) {
            seed = Random.nextFloat()
        }
        // Only [0, 1) is accepted; NaN and out-of-range seeds get a fresh random seed, so output
        // is no longer repeatable.
        if (seed < 0 || seed >= 1) {
            Log2.i("RandomGenerator.setSeed(). Unexpected seed value. seed=" + seed + ", seed instanceof assigned random value")
            seed = Random.nextFloat()
        }
        // Scales the unit seed to the integer range, e.g. 0.5 becomes 1073741823 before setIntSeed
        // adds 1.
        setIntSeed(floor(seed * Int.MAX_VALUE).toInt().toFloat())
    }

    companion object
}
