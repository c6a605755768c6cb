package animation

/**
 * Makes interpolators for animations.
 */
object InterpolatorFactory {
    /**
     * A new ease-in-out interpolator.
     */
    @JvmStatic
    fun defaultInterpolator(): Interpolator2 = DefaultInterpolator()
}
