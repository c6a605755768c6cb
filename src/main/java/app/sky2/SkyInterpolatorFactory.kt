/*
 * Turns the shared ColorGradient table into interpolation points, one per x entry, each pairing
 * that x with the colour of the last point in its y gradient.
 */
package app.sky2

import gradient.GradientPoint
import rs.lib.mp.interpolator.InterpolationPoint

internal object SkyInterpolatorFactory {
    private val gradients = ColorGradient()

    /**
     * Returns interpolation points built from the last color of each gradient.
     */
    fun createGradientStops(): Array<InterpolationPoint> {
        val interpolator = gradients
        val xVector = interpolator.xVector
        val yVector = interpolator.yVector
        val n = xVector.size
        val result = ArrayList<InterpolationPoint>()
        var i = 0
        while (i < n) {
            val x = xVector[i]
            // Each y entry must be a non-empty GradientPoint list; a list of size 0 gives index -1
            // and throws.
            val gradientArray = yVector[i] as ArrayList<GradientPoint>
            val numberOfPoints = gradientArray.size
            val gradientPoint = gradientArray[numberOfPoints - 1]
            val y = gradientPoint.color
            result.add(InterpolationPoint(x, y))
            i++
        }
        return result.toTypedArray()
    }
}
