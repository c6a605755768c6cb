package animation

/**
 * Linear interpolation between long values, truncated: start + fraction * (end - start).
 */
class LongEvaluator : TypeEvaluator<Long> {
    override fun evaluate(fraction: Float, startValue: Long, endValue: Long): Long =
        (startValue + fraction.toDouble() * (endValue - startValue)).toLong()
}
