/*
 * Interpolates gradients, each a list of GradientPoint stops, between the keyframes held by
 * Interpolator2. Results are built in one shared list from five pooled points, so each call
 * overwrites the list that the previous call returned. A gradient therefore can hold at most five
 * stops.
 */
package gradient

import rs.lib.mp.color.ColorUtil
import rs.lib.mp.interpolator.InterpolationPoint
import rs.lib.mp.interpolator.Interpolator2

open class GradientPointInterpolator constructor(input: Array<InterpolationPoint>) : Interpolator2(input) {
    private val resultPoints: ArrayList<GradientPoint> = ArrayList<GradientPoint>()
    private val pointPool = ArrayList<GradientPoint>(5)
    private var interpolated = false

    init {
        for (i in 0 until 5) {
            pointPool.add(GradientPoint(0, 0f))
        }
    }

    private fun isSameStop(first: GradientPoint, second: GradientPoint): Boolean {
        return first.color == second.color && first.alpha == second.alpha
    }

    fun getPoints(ratio: Float): Any {
        interpolated = false
        val gradient = checkNotNull(super.get(ratio))
        // When doInterpolate ran during super.get, gradient is already the pooled result.
        // Otherwise the stored keyframe list is copied into pooled points, so the caller never
        // holds or changes the keyframe's own stops.
        if (interpolated) return gradient
        gradient as ArrayList<GradientPoint>
        val result = resultPoints
        result.clear()
        for (i in 0 until gradient.size) {
            val si = gradient[i]
            val p = pointPool[i]
            p.color = si.color
            p.ratio = si.ratio
            p.alpha = si.alpha
            result.add(p)
        }
        return result
    }

    override fun doInterpolate(ratio: Float, y1: Any, y2: Any): Any {
        interpolated = true
        val cpa1 = y1 as ArrayList<GradientPoint>
        val cpa2 = y2 as ArrayList<GradientPoint>
        val result = resultPoints
        result.clear()
        var i = 0
        var i2 = 0
        var ii = 0
        while (i < cpa1.size && i2 < cpa2.size) {
            val p1 = cpa1[i]
            // A stop equal in colour and alpha to the one before it is skipped, but only while the
            // first list is longer. Example: [A, A, B] against [C, D] pairs A with C and B with D.
            // Pairing stops when either list runs out.
            if (i > 0 && cpa1.size > cpa2.size && isSameStop(p1, cpa1[i-1])) {
                i++
                continue
            }
            val p2 = cpa2[i2]
            i++
            i2++
            val p = pointPool[ii]
            p.color = ColorUtil.interpolate(p1.color, p2.color, ratio)
            // Example: stop ratios 0 and 100 at ratio 0.5 give 50.
            p.ratio = p1.ratio + (p2.ratio - p1.ratio) * ratio
            p.alpha = p1.alpha + (p2.alpha - p1.alpha) * ratio
            result.add(p)
            ii++
        }
        return result
    }
}
