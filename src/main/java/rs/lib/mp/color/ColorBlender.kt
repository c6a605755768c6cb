package rs.lib.mp.color

/**
 * Scales colors by an intensity.
 */
object ColorBlender {
    /**
     * The color with every channel multiplied by intensity (0..1).
     */
    @JvmStatic
    fun blend(color: Int, intensity: Float): Int = ColorUtil.scale(color, intensity)
}
