package animation

/**
 * Linear interpolation between int values, truncated: start + fraction * (end - start).
 */
class IntEvaluator : TypeEvaluator<Int> {
    override fun evaluate(fraction: Float, startValue: Int, endValue: Int): Int =
        (startValue + fraction * (endValue - startValue)).toInt()
}
