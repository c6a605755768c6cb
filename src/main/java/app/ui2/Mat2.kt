/*
 * Holds four floats in one array and treats them as a 2x2 matrix or a four-component value. The x,
 * y, z and w fields and the xy, xyz and zw views all read and write that one array. add, scale,
 * subtract and multiply return a new Mat2 and leave this one unchanged, while the setters and
 * set(i, value) change it in place. Vec2.transform reads the entries column by column, so
 * fromRotation(angle) turns a vector the same way as Vec2.rotate.
 */
package app.ui2

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class Mat2 {
    
    /**
     * Backing storage of length 4; the reference never changes but its entries can, so anyone
     * holding data sees later writes.
     */
    val data: FloatArray

    var x: Float
        get() = data[0]
        set(value) { data[0] = value }
    var y: Float
        get() = data[1]
        set(value) { data[1] = value }
    var z: Float
        get() = data[2]
        set(value) { data[2] = value }
    var w: Float
        get() = data[3]
        set(value) { data[3] = value }

    constructor() {
        data = FloatArray(4)
    }

    constructor(value: Float) {
        data = FloatArray(4)
        data[0] = value
        data[1] = value
        data[2] = value
        data[3] = value
    }

    constructor(f1: Float, f2: Float, f3: Float, f4: Float) {
        data = FloatArray(4)
        data[0] = f1
        data[1] = f2
        data[2] = f3
        data[3] = f4
    }

    /**
     * x becomes the first column and y the second, in the order Vec2.transform reads them.
     */
    constructor(x: Vec2, y: Vec2) {
        data = FloatArray(4)
        data[0] = x[0]
        data[1] = x[1]
        data[2] = y[0]
        data[3] = y[1]
    }

    constructor(x: Vec3, value: Float) {
        data = FloatArray(4)
        data[0] = x[0]
        data[1] = x[1]
        data[2] = x[2]
        data[3] = value
    }
    
    operator fun get(i: Int) = data[i]

    fun copy(): Mat2 {
        return Mat2(data[0], data[1], data[2], data[3])
    }

    /**
     * The getter builds a new Vec2, so changing the returned vector leaves this matrix alone; only
     * assigning xy writes back.
     */
    var xy: Vec2
        get() = Vec2(x, y)
        set(value) {
            x = value.x
            y = value.y
        }

    var xyz: Vec3
        get() = Vec3(x, y, z)
        set(value) {
            x = value.x
            y = value.y
            z = value.z
        }

    var zw: Vec2
        get() = Vec2(z, w)
        set(value) {
            z = value.x
            w = value.y
        }

    fun swapXY(): Mat2 {
        return Mat2(y, x, z, w)
    }

    override fun equals(other: Any?): Boolean {
        if (other is Mat2) {
            var num1 = data[0]
            if (abs((num1 - other.data[0])) > 1.0E-06f) return false
            num1 = data[1]
            if (abs((num1 - other.data[1])) > 1.0E-06f) return false
            num1 = data[2]
            if (abs((num1 - other.data[2])) > 1.0E-06f) return false
            num1 = data[3]
            if (abs((num1 - other.data[3])) > 1.0E-06f) return false
            return true
        }
        return false
    }

    fun subtract(f: Float): Mat2 {
        return Mat2(data[0] - f, data[1] - f, data[2] - f, data[3] - f)
    }

    fun add(v: Mat2): Mat2 {
        return Mat2(data[0] + v.data[0], data[1] + v.data[1], data[2] + v.data[2], data[3] + v.data[3])
    }
    
    fun set(i: Int, value: Float) {
        data[i] = value
    }

    fun scale(f: Float): Mat2 {
        return Mat2(data[0] * f, data[1] * f, data[2] * f, data[3] * f)
    }
    
    operator fun times(v: Mat2): Mat2 = multiply(v)

    /**
     * Multiplies entry by entry, so Mat2(1, 2, 3, 4) times Mat2(2, 2, 2, 2) gives (2, 4, 6, 8).
     */
    fun multiply(v: Mat2): Mat2 {
        return Mat2(data[0] * v.data[0], data[1] * v.data[1], data[2] * v.data[2], data[3] * v.data[3])
    }

    override fun toString(): String = "x:$x y:$y z:$z w:$w"

    companion object {
        // angle is in degrees
        fun fromRotation(angle: Float): Mat2 {
            // Converts degrees to radians; 90 degrees gives cos about 0 and sin 1, so Mat2(0, 1,
            // -1, 0), which maps (1, 0) to (0, 1) through Vec2.transform.
            val radians = (0.017453292f * angle).toDouble()
            val sinA = sin(radians).toFloat()
            val cosA = cos(radians).toFloat()
            return Mat2(cosA, sinA, -sinA, cosA)
        }
    }
}
