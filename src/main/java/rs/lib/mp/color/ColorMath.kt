package rs.lib.mp.color

/**
 * Small color formulas on 0xRRGGBB ints.
 */
object ColorMath {
    /**
     * 0xAARRGGBB from a 0xRRGGBB color and an alpha 0..1.
     */
    @JvmStatic
    fun withAlpha(color: Int, alpha: Float): Int = ColorUtils.applyAlpha(color, alpha)

    /**
     * The color lit by light: the channel-wise product.
     */
    @JvmStatic
    fun blend(color: Int, light: Int): Int = ColorUtils.multiplyAlpha(color, light)

    /**
     * Perceived brightness 0..1.
     */
    @JvmStatic
    fun luminance(color: Int): Float = ColorUtil.brightness(color)
}
