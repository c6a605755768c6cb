package gradient

import rs.lib.mp.color.AlphaColor

/**
 * The color and alpha of the gradient at ratio (0..255); see [GradientUtil.getLinearAlphaColor].
 */
fun getLinearAlphaColor(cpa: ArrayList<GradientPoint>?, ratio: Float, result: AlphaColor?): AlphaColor? =
    GradientUtil.getLinearAlphaColor(cpa, ratio, result)
