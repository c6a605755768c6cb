package rs.lib.mp.color

import rs.lib.mp.interpolator.InterpolationPoint
import rs.lib.mp.interpolator.Interpolator2

/**
 * Interpolation between 0xRRGGBB color stops, channel by channel; the result is an Int.
 */
open class ColorInterpolator(input: Array<InterpolationPoint>) : Interpolator2(input) {

    override fun doInterpolate(x: Float, from: Any, to: Any): Any {
        return ColorUtils.interpolate((from as Number).toInt(), (to as Number).toInt(), x)
    }

    fun getColor(x: Float): Int = (get(x) as Number).toInt()
}
