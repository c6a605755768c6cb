/*
 * A mutable two-float vector. plus, minus, times, dot, rotated and transform return new results,
 * while normalize and rotate change this vector in place. Equality compares each component with an
 * absolute tolerance of 1e-6.
 */
package app.ui2

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class Vec2 {
    
    val data: FloatArray

    var x: Float
        get() = data[0]
        set(value) { data[0] = value }
    var y: Float
        get() = data[1]
        set(value) { data[1] = value }

    constructor() {
        data = FloatArray(2)
    }

    constructor(value: Float) {
        data = FloatArray(2)
        data[0] = value
        data[1] = value
    }
    
    constructor(x: Float, y: Float) {
        data = FloatArray(2)
        data[0] = x
        data[1] = y
    } 
    
    constructor(vec: Vec2) {
        data = FloatArray(2)
        data[0] = vec.data[0]
        data[1] = vec.data[1]
    }

    operator fun get(i: Int) = data[i]

    operator fun plus(v: Vec2): Vec2 {
        return Vec2(x + v.x, y + v.y)
    }

    operator fun minus(v: Vec2): Vec2 {
        return Vec2(x - v.x, y - v.y)
    }

    infix fun subtract(v: Vec2): Vec2 = minus(v)

    operator fun times(f: Float): Vec2 {
        return Vec2(x * f, y * f)
    }

    fun copy(): Vec2 {
        return Vec2(x, y)
    }

    fun dot(v: Vec2): Float {
        return x * v.x + y * v.y
    }

    /**
     * A zero vector gives 1/0, which is Infinity, and 0 times Infinity makes both components NaN.
     */
    fun normalize() {
        val length = 1.0f / sqrt((data[0] * data[0] + data[1] * data[1]).toDouble()).toFloat()
        data[0] *= length
        data[1] *= length
    }

    // angle is in degrees
    fun rotate(angle: Float) {
        // Positive angles turn counterclockwise in a y-up frame: rotating (1, 0) by 90 degrees
        // gives about (0, 1).
        val radians = (0.017453292f * angle).toDouble()
        val sinA = sin(radians).toFloat()
        val cosA = cos(radians).toFloat()
        val x = data[0]
        val y = data[1]
        data[0] = x * cosA - y * sinA
        data[1] = x * sinA + y * cosA
    }

    fun rotated(angle: Float): Vec2 {
        val v = copy()
        v.rotate(angle)
        return v
    }


    fun multiply(f: Float): Vec2 = times(f)

    /**
     * Reads mat as columns (0, 1) and (2, 3). With Mat2(a, b, c, d) the result is (a*x + c*y, b*x
     * + d*y), which matches rotate when mat comes from Mat2.fromRotation.
     */
    fun transform(mat: Mat2): Vec2 {
        return Vec2(
            mat.get(0) * x + mat.get(2) * y, 
            mat.get(1) * x + mat.get(3) * y
        )
    }

    override fun equals(other: Any?): Boolean {
        if (other is Vec2) {
            var num1 = data[0]
            if (abs((num1 - other.data[0])) > 1.0E-06f) return false
            num1 = data[1]
            if (abs((num1 - other.data[1])) > 1.0E-06f) return false
            return true
        }
        return false
    }

    override fun toString(): String = "x:$x y:$y"

}
