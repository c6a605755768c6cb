/*
 * Mutable three-component float vector: add, normalize and scale change this instance in place,
 * while copy and subtract return new vectors and leave both operands untouched.
 */
package birds

import kotlin.math.sqrt

class Vec3(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f) {
    fun add(vec: Vec3) {
        x += vec.x
        y += vec.y
        z += vec.z
    }

    fun copy(): Vec3 {
        return Vec3(x, y, z)
    }

    fun dot(vec: Vec3): Float {
        return x * vec.x + y * vec.y + z * vec.z
    }

    fun length(): Float {
        return sqrt((x * x + y * y + z * z).toDouble()).toFloat()
    }

    fun lengthSquared(): Float {
        return x * x + y * y + z * z
    }




    /**
     * A zero vector gives 0/0, so every component becomes NaN.
     */
    fun normalize() {
        val length = length()
        x /= length
        y /= length
        z /= length
    }

    fun scale(scale: Float) {
        x *= scale
        y *= scale
        z *= scale
    }




    fun subtract(vec: Vec3): Vec3 {
        return Vec3(x - vec.x, y - vec.y, z - vec.z)
    }

    override fun toString(): String {
        return "x=$x, y=$y, z=$z"
    }
}
