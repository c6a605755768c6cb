/*
 * Implements the random base operations by delegating every call to the calling thread's
 * ThreadLocalRandom, so threads never share one generator.
 */
package yo.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import random.RandomBase

class RandomProvider: RandomBase() {
    override fun nextIntInRange(from: Int, until: Int): Int {
        return ThreadLocalRandom.current().nextInt(from, until)
    }

    /**
     * bound must be positive, otherwise nextLong throws IllegalArgumentException.
     */
    override fun nextLong2(bound: Long): Long {
        return ThreadLocalRandom.current().nextLong(bound)
    }

    /**
     * origin is inclusive and bound exclusive; origin >= bound throws IllegalArgumentException.
     */
    override fun nextLongInRange(origin: Long, bound: Long): Long {
        return ThreadLocalRandom.current().nextLong(origin, bound)
    }

    override fun getRandom(): Random {
        return ThreadLocalRandom.current()
    }


}
