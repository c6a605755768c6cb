package app.display

/**
 * A drop shadow for text: the glyphs drawn again in color at alpha, shifted by the offsets.
 */
open class Shadow(
    @JvmField var color: Int,
    @JvmField var alpha: Float
) {
    @JvmField
    var offsetX = 1f

    @JvmField
    var offsetY = 1f
}
