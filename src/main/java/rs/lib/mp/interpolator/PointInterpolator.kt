package rs.lib.mp.interpolator

/**
 * A numeric Interpolator built once from fixed points, for shared curves.
 */
open class PointInterpolator(input: Array<InterpolationPoint>) : Interpolator(input)
