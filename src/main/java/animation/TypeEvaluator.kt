package animation

/**
 * Computes the value between a start and an end value for a fraction of the change.
 */
interface TypeEvaluator<T> {
    fun evaluate(fraction: Float, startValue: T, endValue: T): T
}
