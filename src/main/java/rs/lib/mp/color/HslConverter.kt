/*
 * rgbToHsl and fromRgb both call ColorConverter.toHsl, and hslToRgb and toRgb both call
 * ColorConverter.toRgb, so the two names in each pair give the same result.
 */
package rs.lib.mp.color

/**
 * 0xRRGGBB to HSL and back; see [ColorConverter].
 */
object HslConverter {
    @JvmStatic
    fun rgbToHsl(color: Int, out: HslColor): HslColor = ColorConverter.toHsl(color, out)

    @JvmStatic
    fun fromRgb(color: Int, out: HslColor): HslColor = ColorConverter.toHsl(color, out)

    @JvmStatic
    fun hslToRgb(hsl: HslColor): Int = ColorConverter.toRgb(hsl)

    @JvmStatic
    fun toRgb(hsl: HslColor): Int = ColorConverter.toRgb(hsl)
}
