/*
 * Finds the colour and alpha at a position along a gradient. The ratio is clamped to 0..255, the
 * two stops around it are found, and both values are blended linearly between them. A position
 * before the first stop, or a one-stop gradient, yields the first stop's values. A null or empty
 * list, or a position past the last stop, yields null. A passed AlphaColor is filled in and
 * returned; otherwise a new one is allocated.
 */
package gradient

import app.config2.Log2
import rs.lib.mp.color.AlphaColor
import rs.lib.mp.color.ColorUtil

object GradientUtil {
    /**
     * Определяет цвет и непрозрачность цвета в точке ratio
     * @param cpa contains array of cp
     * @param ratio is a value < 0...255 >
     * @return instance of AlphaColor
     */
    @JvmStatic
    fun getLinearAlphaColor(cpa: ArrayList<GradientPoint>?, ratio: Float, result: AlphaColor? ): AlphaColor? {
        var ratio = ratio
        var result = result
        if (result == null) {
            result = AlphaColor()
        }
        if (cpa == null) {
            Log2.i("GradientUtil.getLinearAlphaColor(), cpa==null")
            return null
        }
        if (ratio < 0 || ratio > 255) {
            Log2.i("GradientUtil.getLinearValue(), ratio is out of range, ratio=$ratio")
            if (ratio < 0) ratio = 0f
            if (ratio > 255) ratio = 255f
        }
        var p1 : GradientPoint
        var p2 : GradientPoint?
        if (cpa.size == 0) {
            Log2.i("GradientUtil.getLinearAlphaColor(), cpa.size=0")
            return null
        } else {
            p1 = cpa[0]
            if (ratio < p1.ratio) {
                result.color = cpa[0].color
                result.alpha = cpa[0].alpha
                return result
            } else if (cpa.size == 1) {
                result.color = cpa[0].color
                result.alpha = cpa[0].alpha
                return result
            } else {
                p2 = null
                // p1 moves to each stop that still lies before the position; the first stop at or
                // past it becomes p2.
                for (i in 1 until cpa.size) {
                    if (cpa[i].ratio >= ratio) {
                        p2 = cpa[i]
                        break
                    }
                    p1 = cpa[i]
                }
            }
        }
        if (p2 == null) {
            Log2.i("GradientUtil.getLinearAlphaColor(), p2=0")
            return null
        }
        val rr = (ratio - p1.ratio)
        // Example: stops at 0 and 200 with ratio 50 give r = 0.25, so alpha going from 100 to 0
        // becomes 75.
        val r = rr / (p2.ratio - p1.ratio)
        result.color = ColorUtil.interpolate(p1.color, p2.color, r)
        val a = (p1.alpha + (p2.alpha - p1.alpha) * r)
        result.alpha = a
        return result
    }
}
