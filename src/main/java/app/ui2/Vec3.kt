/*
 * A mutable three-float vector, built empty, from components, from an array, or from a packed
 * color with each channel scaled to 0..1. The xy and yz views read and write the same array, while
 * xz is read-only. scale, multiply and add return new vectors, and normalize changes this one.
 */
package app.ui2

import kotlin.math.abs
import kotlin.math.sqrt
import rs.lib.mp.color.ColorUtil

class Vec3 {
    val data: FloatArray

    constructor() {
        data = FloatArray(3)
    }

    constructor(x: Float, y: Float, z: Float) {
        data = FloatArray(3)
        data[0] = x
        data[1] = y
        data[2] = z
    }

    constructor(color: Int) {
        data = FloatArray(3)
        // Each channel from ColorUtil is divided by 255, so 255 becomes 1.0 and 128 about 0.502.
        data[0] = ColorUtil.red(color).toFloat() / 255.0f
        data[1] = ColorUtil.green(color).toFloat() / 255.0f
        data[2] = ColorUtil.blue(color).toFloat() / 255.0f
    }

    /**
     * Copies the first three entries; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    constructor(arr: FloatArray) {
        data = FloatArray(3)
        data[0] = arr[0]
        data[1] = arr[1]
        data[2] = arr[2]
    }

    operator fun get(i: Int) = data[i]

    var x: Float
        get() = data[0]
        set(value) { data[0] = value }

    val xz: Vec2 get() = Vec2(x, z)

    var y: Float
        get() = data[1]
        set(value) { data[1] = value }

    var xy: Vec2
        get() = Vec2(x, y)
        set(value) {
            x = value.x
            y = value.y
        }

    var yz: Vec2
        get() = Vec2(y, z)
        set(value) {
            y = value.x
            z = value.y
        }

    var z: Float
        get() = data[2]
        set(value) { data[2] = value }

    fun normalize() {
        val length = 1.0f / sqrt((data[0] * data[0] + data[1] * data[1] + data[2] * data[2]).toDouble()).toFloat()
        data[0] *= length
        data[1] *= length
        data[2] *= length
    }

    fun scale(f: Float): Vec3 {
        return Vec3(x * f, y * f, z * f)
    }
    
    /**
     * Multiplies component by component: (1, 2, 3) times (2, 2, 2) gives (2, 4, 6).
     */
    fun multiply(v: Vec3): Vec3 {
        return Vec3(x * v.x, y * v.y, z * v.z)
    }

    override fun equals(other: Any?): Boolean {
        if (other is Vec3) {
            var num1 = data[0]
            if (abs((num1 - other.data[0])) > 1.0E-06f) return false
            num1 = data[1]
            if (abs((num1 - other.data[1])) > 1.0E-06f) return false
            num1 = data[2]
            if (abs((num1 - other.data[2])) > 1.0E-06f) return false
            return true
        }
        return false
    }

    fun add(v: Vec3): Vec3 {
        return Vec3(x + v.x, y + v.y, z + v.z)
    }
}
