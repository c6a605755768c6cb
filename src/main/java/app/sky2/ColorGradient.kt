package app.sky2

import gradient.GradientPoint
import gradient.GradientPointInterpolator

/**
 * Sky gradients (top to bottom) keyed by sun elevation, from SkyGradientFactory; between two keys
 * the stops are mixed.
 */
class ColorGradient : GradientPointInterpolator(SkyGradientFactory.createInterpolators()) {
    /**
     * Returns a new list with the gradient for the given sun elevation. The caller may change
     * the points, the keys are not affected.
     */
    fun computeGradient(elevation: Float): ArrayList<GradientPoint> {
        @Suppress("UNCHECKED_CAST")
        val points = getPoints(elevation) as List<GradientPoint>
        val result = ArrayList<GradientPoint>(points.size)
        for (p in points) {
            result.add(GradientPoint(p.color, p.ratio, p.alpha))
        }
        return result
    }
}
