/*
 * A single gradient stop: a colour, a ratio position and an alpha.
 */
package gradient

import app.math.HexUtil

class GradientPoint(
    var color: Int,
    ratio: Float,
    alpha: Float = 100f
) {
    var ratio: Float = ratio
        set(value) {
            // Only assignments after construction pass through these NaN checks; constructor
            // values are stored as they are.
            field = if (value.isNaN()) 255f else value
        }

    var alpha = alpha
        set(value) {
            field = if (value.isNaN()) 100f else value
        }

    override fun toString(): String {
        return "color=${HexUtil.toHex(color.toLong())}, ratio=${ratio}, alpha=${alpha}"
    }
}
