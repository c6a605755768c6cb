package animation

/**
 * Maps the elapsed fraction of an animation (0..1) to the fraction of the value change.
 */
interface Interpolator2 {
    fun getInterpolation(input: Float): Float
}
