package rs.lib.mp.interpolator

/**
 * One stop of an interpolation: at x the value is y (a number, a color, a gradient...).
 */
class InterpolationPoint(@JvmField var x: Float, @JvmField var y: Any) {
    override fun toString(): String = "InterpolationPoint(x=$x, y=$y)"
}
