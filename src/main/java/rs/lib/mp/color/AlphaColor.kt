package rs.lib.mp.color

/**
 * A 0xRRGGBB color with a separate alpha.
 */
class AlphaColor() {
    @JvmField
    var color = 0

    @JvmField
    var alpha = 1f

    constructor(color: Int, alpha: Float) : this() {
        this.color = color
        this.alpha = alpha
    }

    override fun toString(): String = "color=0x${Integer.toHexString(color)}, alpha=$alpha"
}
