package rs.lib.mp.interpolator

/**
 * Linear interpolation between numeric stops; the result is a Float.
 */
open class Interpolator(input: Array<InterpolationPoint>) : Interpolator2(input) {

    override fun doInterpolate(x: Float, from: Any, to: Any): Any {
        val a = (from as Number).toFloat()
        val b = (to as Number).toFloat()
        return a + (b - a) * x
    }

    fun getFloat(x: Float): Float = (get(x) as Number).toFloat()
}
