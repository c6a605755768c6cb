package rs.lib.mp.pixi

/**
 * 2D affine matrices stored row-major as 6 floats {a, b, tx, c, d, ty}
 * (x' = a*x + b*y + tx, y' = c*x + d*y + ty), and the 4x4 conversion used to hand them to GL.
 * translate() and scale() apply after what the matrix already does.
 */
object MatrixUtil {
    @JvmStatic
    fun create(): FloatArray = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f)

    @JvmStatic
    fun newMatrix(): FloatArray = create()

    @JvmStatic
    fun identity(m: FloatArray): FloatArray {
        m[0] = 1f; m[1] = 0f; m[2] = 0f
        m[3] = 0f; m[4] = 1f; m[5] = 0f
        return m
    }

    @JvmStatic
    fun translate(m: FloatArray, x: Float, y: Float): FloatArray {
        m[2] += x
        m[5] += y
        return m
    }

    @JvmStatic
    fun scale(m: FloatArray, sx: Float, sy: Float): FloatArray {
        m[0] *= sx; m[1] *= sx; m[2] *= sx
        m[3] *= sy; m[4] *= sy; m[5] *= sy
        return m
    }

    /**
     * Expands the 2D matrix to a row-major 4x4 matrix.
     */
    @JvmStatic
    fun toMatrix4(m: FloatArray, out: FloatArray): FloatArray {
        out.fill(0f)
        out[0] = m[0]; out[1] = m[1]; out[3] = m[2]
        out[4] = m[3]; out[5] = m[4]; out[7] = m[5]
        out[10] = 1f
        out[15] = 1f
        return out
    }

    /**
     * Transposes the 4x4 matrix m (from mOffset) into out (from outOffset).
     */
    @JvmStatic
    fun transpose(out: FloatArray, outOffset: Int, m: FloatArray, mOffset: Int) {
        for (i in 0..3) {
            val mBase = i * 4 + mOffset
            out[i + outOffset] = m[mBase]
            out[i + 4 + outOffset] = m[mBase + 1]
            out[i + 8 + outOffset] = m[mBase + 2]
            out[i + 12 + outOffset] = m[mBase + 3]
        }
    }

    /**
     * out = lhs x rhs for column-major 4x4 matrices (as GL uses them).
     */
    @JvmStatic
    fun multiply(out: FloatArray, lhs: FloatArray, rhs: FloatArray) {
        val r = FloatArray(16)
        for (col in 0..3) {
            for (row in 0..3) {
                var sum = 0f
                for (k in 0..3) {
                    sum += lhs[k * 4 + row] * rhs[col * 4 + k]
                }
                r[col * 4 + row] = sum
            }
        }
        System.arraycopy(r, 0, out, 0, 16)
    }
}
