package rs.lib.mp.color

/**
 * Color mixing for Java callers.
 */
object ColorOps {
    /**
     * color moved toward other by amount (0..1).
     */
    @JvmStatic
    fun mix(color: Int, amount: Float, other: Int): Int = ColorUtils.blend(color, amount, other) and 0xffffff

    /**
     * color seen through the color transform ct (the landscape light); null leaves it as it is.
     */
    @JvmStatic
    fun tint(color: Int, ct: FloatArray?): Int = ColorUtils.tint(color, ct) and 0xffffff
}
