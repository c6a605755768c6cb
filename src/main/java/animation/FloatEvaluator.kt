package animation

/**
 * This evaluator can be used to perform type interpolation between float values.
 */
class FloatEvaluator : TypeEvaluator<Number> {
    /**
     * This function returns the result of linearly interpolating the start and end values, with
     * `fraction` representing the proportion between the start and end values. The
     * calculation is a simple parametric calculation: `result = x0 + t * (x1 - x0)`,
     * where `x0` is `startValue`, `x1` is `endValue`,
     * and `t` is `fraction`.
     *
     * @param fraction   The fraction from the starting to the ending values
     * @param startValue The start value.
     * @param endValue   The end value.
     * @return A linear interpolation between the start and end values, given the
     * `fraction` parameter.
     */
    override fun evaluate(fraction: Float, startValue: Number, endValue: Number): Float {
        // Any Number is accepted and widened to Float; for example start 10, end 20 and fraction
        // 0.25 give 10 + 0.25 * 10 = 12.5. Fractions outside 0..1 extrapolate.
        val startFloat = startValue.toFloat()
        return startFloat + fraction * (endValue.toFloat() - startFloat)
    }
}
