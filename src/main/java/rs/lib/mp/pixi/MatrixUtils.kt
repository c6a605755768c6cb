package rs.lib.mp.pixi

/**
 * 4x4 column-major matrices as GL takes them.
 */
object MatrixUtils {
    @JvmStatic
    fun identity(): FloatArray {
        val m = FloatArray(16)
        m[0] = 1f
        m[5] = 1f
        m[10] = 1f
        m[15] = 1f
        return m
    }
}
