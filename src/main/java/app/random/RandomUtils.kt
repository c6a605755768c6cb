package app.random

import app.config2.FloatRange
import app.config2.IntRange
import app.config2.Log2
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sqrt
import kotlin.random.Random

object RandomUtils {

     @JvmStatic
     fun runWeighted(a : List<ProbabilityItem>) : Any?
        = runWeightedWithTotal(a)

    // (Random Elem Of A) Randomly selects element of the list "a", considering the weight of each element "a[i].weight",
    // and returns the result of running the code of the selected element.
    @JvmStatic
    fun runWeightedWithTotal(a: List<ProbabilityItem>, totalWeight: Float = Float.NaN): Any? {
        var total = totalWeight
        if (total.isNaN()) {
            total = 0f
            val it = a.iterator()
            while (it.hasNext()) {
                total += it.next().weight
            }
        }
        // Walks the cumulative weights: with weights 1 and 3 and r=2.5, r drops to 1.5 and then to
        // -0.5, so the second item runs.
        var r = Random.nextFloat() * total
        var dbgOut = ""
        for (i in a.indices) {
            val probabilityCode = a[i]

            r -= probabilityCode.weight
            dbgOut += i.toString() + ", probabilityCode=" + probabilityCode + ", r=" + r + "\n"

            // Using <= lets a zero draw select the first item even when its weight is 0.
            if (r <= 0.0f)
                return probabilityCode.code.run()
        }
        // Reached on an empty list, or when a passed-in total is larger than the real sum and r
        // never reaches 0.
        throw IllegalStateException("sum=" + total + ", r=" + r + ", a.size()=" + a.size + ", log...\n" + dbgOut)
    }

    // (Random Index Of Array) Selects random array index from 0 to a.length-1
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T> randomIndex(a: Array<T>): Int {
        return (floor(Random.nextFloat() * a.size.toFloat())).toInt()
    }

    // (Random Elem Of Array) Selects random element of array "a"
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T> randomElement(a: Array<T>): T {
        return a[randomIndex(a)]
    }

    // returns random float value with normal distribution
    @JvmStatic
    fun nextGaussian(): Float {
        val random = Random
        var v1 = 0f
        var v2 = 0f
        var s = 0f
        do {
            // Polar method: pairs are drawn in the square and kept only inside the unit circle,
            // excluding the centre, where ln(s)/s is undefined.
            v1 = 2f * random.nextFloat() - 1f
            v2 = 2f * random.nextFloat() - 1f
            s = v1 * v1 + v2 * v2
        } while (s == 0f || s > 1)
        val multiplier = sqrt(-2f * ln(s) / s)
        // Dividing by 6 maps about three standard deviations to each side of 0.5. Rarer values
        // fall outside [0, 1) and are drawn again by recursion.
        var gaussianValue: Float = v1 * multiplier / 6f + 0.5f // normalized value in range [0; 1)
        if (gaussianValue < 0 || gaussianValue >= 1) {
            gaussianValue = nextGaussian()
        }
        return gaussianValue
    }

    @Suppress("UNCHECKED_CAST")
    private fun randomIntIndex(a: IntArray): Int {
        return (floor(Random.nextFloat() * a.size.toFloat())).toInt()
    }

    // (Random Elem Of IntArray) Selects random element of int array "a"
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun randomInt(a: IntArray): Int {
        return a[randomIntIndex(a)]
    }

    // (Random Index Of List) Selects random index of list "list"
    @JvmStatic
    fun <T> randomListIndex(list: List<T>): Int =
            (floor(Random.nextFloat() * list.size.toFloat())).toInt()

    // (Random Elem Of List) Selects random element of list "list"
    @JvmStatic
    fun <T> randomListElement(list: List<T>): T =
            list[randomListIndex(list)]

    @JvmStatic
    fun weightedIndex(a: FloatArray): Int
            = weightedIndexWithTotal(a)

    // (Weighted Index Of Array) Selects random array index from 0 to a.length-1, where
    // every element is a number which represents probability-weight used in the randomization
    @JvmStatic
    fun  weightedIndexWithTotal(a: FloatArray, totalWeight: Float = Float.NaN): Int {
        var total = totalWeight
        if (total.isNaN()) {
            total = 0f
            val it = a.iterator()
            while (it.hasNext()) {
                total += it.next()
            }
        }
        // Same cumulative walk as runWeightedWithTotal, but leftover r from rounding returns the
        // last index instead of throwing.
        var r = Random.nextFloat() * total
        for (i in 0 until a.size) {
            r -= a[i]
            if (r <= 0.0f) return i
        }
        // Also returned for an empty array, giving -1.
        return a.size - 1
    }

    @JvmStatic
    fun randomFloatInRange(range : FloatRange) : Float
            = floatInRangeWithSeed(range)

    @JvmStatic
    fun randomValue(range : FloatRange) : Float = randomFloatInRange(range)

    // Returns a float in range [start, end]; the given seed is used instead of a random value if it is not NaN
    @JvmStatic
    fun floatInRangeWithSeed(range : FloatRange, seed : Float = Float.NaN) = with(range) {
        val r = if (seed.isNaN()) {
            Random.nextFloat()
        } else seed
        // For seed 0.25 and range 10..20, this gives 12.5.
        start + r * (end - start)
    }

    // Returns value between 0 (inclusive) and 1 (exclusive), which generated from the current minute of the day.
    // This gives pseudo random value which changes within a day with given periodicity in minutes
    // PER_PERIOD is the length of the period in minutes after which the seed changes.
    @JvmStatic
    fun minuteIntervalSeed(timestamp: Long, PER_PERIOD: Float): Float {
        // 8.64E7 is the number of milliseconds in a day, so this counts minutes since midnight
        // UTC. The remainder is taken in Float, so precision is coarse for current timestamps.
        val minutesNow = (timestamp % 8.64E7f) / 60000L
        // Example: minute 600 with PER_PERIOD 30 gives period 20.
        val minutesNowDivided = Math.floor(minutesNow.toDouble() / PER_PERIOD)
        // Divides by the number of periods per day (48 for PER_PERIOD 30), so 20 becomes about
        // 0.4167. The result stays below 1.
        val seed = (minutesNowDivided / (24 * 60 / PER_PERIOD)).toFloat()
        if (seed < 0 || seed > 1) {
            Log2.i("getMinuteIntervalSeed(), unexpected seed value, seed = $seed")
        }
        return seed
    }

    // Takes a float number between start and end
    @JvmStatic
    fun randomFloatBetween(start: Float, end: Float)
            = interpolate(start, end)

    @JvmStatic
    fun randomFloat(start: Float, end: Float): Float = randomFloatBetween(start, end)

    @JvmStatic
    fun interpolateFloat(start: Float, end: Float): Float = interpolate(start, end)

    /**
     * The seed of minuteIntervalSeed: it changes every periodMinutes minutes of the day.
     */
    @JvmStatic
    fun seedFromTime(timestamp: Long, periodMinutes: Float): Float = minuteIntervalSeed(timestamp, periodMinutes)

    // returns a float number between start and end
    @JvmStatic
    fun interpolate(start: Float, end: Float, seed : Float = Float.NaN) =
            start + (if (seed.isNaN()) Random.nextFloat() else seed) * (end - start)

    // returns a random float number between start and end
    fun interpolateSeeded(start: Float, end: Float) =
            interpolate(start, end, Float.NaN)

    /**
     * Выбирает случайное целочисленное значение между start и end включительно.
     * @see randomIntInRange
     */
    @JvmStatic
    fun randomIntBetween(start: Int, end: Int) = interpolateInt(start, end)

    /**
     * A whole number from start up to, but not including, end (an index below a count).
     */
    @JvmStatic
    fun randomIntBetweenBiased(start: Int, end: Int): Int =
        Math.floor(interpolate(start.toFloat(), end.toFloat()).toDouble()).toInt().coerceAtMost(end - 1).coerceAtLeast(start)

    /**
     * A whole number from start to end inclusive.
     */
    @JvmStatic
    fun randomLong(start: Long, end: Long): Long = interpolateLong(start, end)

    // returns an integer number between start and >>end<< inclusively
    @JvmStatic
    fun interpolateInt(start: Int, end: Int, seed : Float = Float.NaN): Int =
            Math.floor(interpolate(start.toFloat(), end + 1f, seed).toDouble()).toInt()

    // Returns an integer number between start and end inclusively
    @JvmStatic
    fun randomIntInRange(range : IntRange) =
        interpolateLong(range.start.toLong(), range.end.toLong()).toInt()

    @JvmStatic
    fun randomLongInRange(range : FloatRange) =
        interpolateLong(range.start.toLong(), range.end.toLong())

    @JvmStatic
    fun randomPowerFloat(range : FloatRange, power : Float) : Float {
        val r = Random.nextFloat()
        val powerP1 = power + 1
        val s = Math.pow(range.start.toDouble(), powerP1.toDouble()).toFloat()
        val e = Math.pow(range.end.toDouble(), powerP1.toDouble()).toFloat()
        // A negative start with a non-integer power gives NaN from Math.pow.
        return Math.pow((s + (e - s) * r).toDouble(), (1.0f / powerP1).toDouble()).toFloat()
    }

    // returns an integer number between start and >>end<< inclusively
    fun interpolateLong(start: Long, end: Long, seed : Float = Float.NaN): Long =
            Math.floor(interpolate(start.toFloat(), end.toFloat() + 1f, seed).toDouble()).toLong()

    fun takeRandomString(list: MutableList<String?>): String? {
        var index = randomListIndex(list)
        var str = list[index]
        // Probes forward from the random index to the next non-null entry, wrapping around. If
        // every entry is null, the result is null.
        for (repeat in list.indices) {
            if (str == null) {
                index = (index + 1) % list.size
                str = list[index]
            }
        }
        // Marks the returned entry as used, so later calls do not return it again.
        list[index] = null
        return str
    }
}
