package random

import java.util.Random

/**
 * Random numbers from a java.util.Random; a seeded source repeats its sequence. The shared
 * default source (also named instance and shared) is for code that needs no seed.
 */
open class RandomSource(private val random: Random) : RandomBase() {

    constructor(seed: Long) : this(Random(seed))

    constructor() : this(Random())

    companion object {
        @JvmField
        val Default = RandomSource()

        @JvmField
        val instance = Default

        @JvmField
        val shared = Default
    }

    override fun nextIntInRange(from: Int, until: Int): Int {
        require(from < until) { "from must be less than until, from=$from, until=$until" }
        return from + random.nextInt(until - from)
    }

    override fun nextLong2(bound: Long): Long = nextLongInRange(0, bound)

    override fun nextLongInRange(origin: Long, bound: Long): Long {
        require(origin < bound) { "origin must be less than bound, origin=$origin, bound=$bound" }
        val n = bound - origin
        // floorMod keeps the value in range for any long the generator gives
        return origin + Math.floorMod(random.nextLong(), n)
    }

    override fun getRandom(): Random = random
}
