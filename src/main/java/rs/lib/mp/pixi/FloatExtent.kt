package rs.lib.mp.pixi

/**
 * Smallest and largest of a few floats, for quad extents.
 */
object FloatExtent {
    @JvmStatic
    fun min(a: Float, b: Float, c: Float, d: Float): Float = Math.min(Math.min(a, b), Math.min(c, d))

    @JvmStatic
    fun max(a: Float, b: Float, c: Float, d: Float): Float = Math.max(Math.max(a, b), Math.max(c, d))
}
