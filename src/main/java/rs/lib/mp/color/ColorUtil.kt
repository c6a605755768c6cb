package rs.lib.mp.color

/**
 * Channel access and mixing for 0xRRGGBB ints.
 */
object ColorUtil {
    @JvmStatic
    fun red(color: Int): Int = (color ushr 16) and 0xff

    @JvmStatic
    fun green(color: Int): Int = (color ushr 8) and 0xff

    @JvmStatic
    fun blue(color: Int): Int = color and 0xff

    /**
     * c1 + (c2 - c1) * t per channel.
     */
    @JvmStatic
    fun interpolate(c1: Int, c2: Int, t: Float): Int = ColorUtils.interpolate(c1, c2, t)

    @JvmStatic
    fun mix(c1: Int, c2: Int, t: Float): Int = ColorUtils.interpolate(c1, c2, t)

    /**
     * color moved toward over by alpha.
     */
    @JvmStatic
    fun blend(color: Int, alpha: Float, over: Int): Int = ColorUtils.blend(color, alpha, over)

    /**
     * Channel-wise product of two colors.
     */
    @JvmStatic
    fun multiply(c1: Int, c2: Int): Int = ColorUtils.multiplyAlpha(c1, c2)

    /**
     * Perceived brightness 0..1 (Rec. 601 luma).
     */
    @JvmStatic
    fun brightness(color: Int): Float = (0.299f * red(color) + 0.587f * green(color) + 0.114f * blue(color)) / 255f

    /**
     * The color with every channel multiplied by factor, clamped to 0..255.
     */
    @JvmStatic
    fun scale(color: Int, factor: Float): Int {
        val r = (red(color) * factor).toInt().coerceIn(0, 255)
        val g = (green(color) * factor).toInt().coerceIn(0, 255)
        val b = (blue(color) * factor).toInt().coerceIn(0, 255)
        return (r shl 16) or (g shl 8) or b
    }

    /**
     * Writes one channel value (0..1) of an rgba float array; index 3 is alpha.
     */
    @JvmStatic
    fun writeRgba(rgba: FloatArray, index: Int, value: Float) {
        rgba[index] = value
    }
}
