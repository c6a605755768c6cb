package random

import java.util.Random

/**
 * Source of random numbers: subclasses give the ranges and the Random they draw from; the
 * other values come from that Random.
 */
abstract class RandomBase {

    /**
     * In from until until (exclusive).
     */
    abstract fun nextIntInRange(from: Int, until: Int): Int

    /**
     * In 0 until bound (exclusive).
     */
    abstract fun nextLong2(bound: Long): Long

    /**
     * In origin until bound (exclusive).
     */
    abstract fun nextLongInRange(origin: Long, bound: Long): Long

    abstract fun getRandom(): Random

    /**
     * In 0 (inclusive) to 1 (exclusive).
     */
    open fun nextFloat(): Float = getRandom().nextFloat()

    open fun nextDouble(): Double = getRandom().nextDouble()

    open fun nextInt(bound: Int): Int = getRandom().nextInt(bound)

    open fun nextBoolean(): Boolean = getRandom().nextBoolean()
}
