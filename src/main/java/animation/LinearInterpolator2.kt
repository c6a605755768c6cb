package animation

/**
 * The value changes at a constant rate.
 */
class LinearInterpolator2 : Interpolator2 {
    override fun getInterpolation(input: Float): Float = input
}
