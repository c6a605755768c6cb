/*
 * Builds a table of sky colour gradients keyed by sun elevation, rising from -15 to 25 degrees,
 * for an Interpolator to blend between. Each key holds GradientPoint(color, ratio) stops that run
 * from ratio 0 at the top of the sky to 255 at the bottom, and the number of stops differs from
 * key to key.
 */
package app.sky2

import gradient.GradientPoint
import rs.lib.mp.interpolator.InterpolationPoint

object SkyGradientFactory {
    /**
     * Sky gradients by sun elevation, each gradient goes from ratio 0 (top) to 255 (bottom).
     */
    fun createInterpolators(): Array<InterpolationPoint> {
        // The first four keys add this offset, so their written values drop by 3 degrees: -12
        // becomes -15, -5 becomes -8, -3 becomes -6 and 2 becomes -1.
        val twilightElevation = -3f
        val result = ArrayList<InterpolationPoint>()
        // Reassigned to a new list for each key, so no two keys share a stop list.
        var resultY = ArrayList<GradientPoint>()
        resultY.add(GradientPoint(2585, 0f))
        resultY.add(GradientPoint(6500, 255f))
        resultY.add(GradientPoint(6500, 255f))
        result.add(InterpolationPoint(-12 + twilightElevation, resultY))

        resultY = ArrayList<GradientPoint>()
        resultY.add(GradientPoint(2585, 0f))
        resultY.add(GradientPoint(6495, 125f))
        resultY.add(GradientPoint(19325, 255f))
        resultY.add(GradientPoint(19325, 255f))
        result.add(InterpolationPoint(-5 + twilightElevation, resultY))

        resultY = ArrayList<GradientPoint>()
        resultY.add(GradientPoint(332835, 0f))
        resultY.add(GradientPoint(664385, 84f))
        resultY.add(GradientPoint(1648734, 168f))
        resultY.add(GradientPoint(10172215, 255f))
        result.add(InterpolationPoint(-3 + twilightElevation, resultY))

        resultY = ArrayList<GradientPoint>()
        resultY.add(GradientPoint(79716, 0f))
        resultY.add(GradientPoint(2115172, 96f))
        resultY.add(GradientPoint(2115172, 96f))
        resultY.add(GradientPoint(16351839, 255f))
        result.add(InterpolationPoint(2 + twilightElevation, resultY))

        resultY = ArrayList<GradientPoint>()
        resultY.add(GradientPoint(4746901, 0f))
        resultY.add(GradientPoint(16094051, 255f))
        resultY.add(GradientPoint(16094051, 255f))
        // From here on the keys are absolute degrees and twilightElevation is not added.
        result.add(InterpolationPoint(3f, resultY))

        resultY = ArrayList<GradientPoint>()
        resultY.add(GradientPoint(350900, 0f))
        resultY.add(GradientPoint(8897475, 255f))
        result.add(InterpolationPoint(6f, resultY))

        resultY = ArrayList<GradientPoint>()
        resultY.add(GradientPoint(420299, 0f))
        resultY.add(GradientPoint(9492735, 255f))
        result.add(InterpolationPoint(25f, resultY))
        return result.toTypedArray()
    }
}
