package rs.lib.mp.color

/**
 * Darker or lighter variants of a color.
 */
object ColorShade {
    /**
     * shade < 0 darkens toward black by -shade, shade > 0 lightens toward white by shade.
     */
    @JvmStatic
    fun applyShade(color: Int, shade: Float): Int =
        if (shade < 0f) ColorUtils.blend(color, -shade, 0) and 0xffffff
        else ColorUtils.lighten(color, shade) and 0xffffff
}
