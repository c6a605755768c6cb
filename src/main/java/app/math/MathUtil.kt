/*
 * Gives float helpers for clamping, interpolation, easing and modulo, plus a cubic Bezier easing
 * curve and an arc length formula. bezierYForX pairs a private cubic evaluator with lerp to invert
 * x before reading y.
 */
package app.math

import app.ui2.Vec2
import kotlin.math.abs
import kotlin.math.asinh
import kotlin.math.sqrt

object MathUtil {
    fun clamp(v: Float, minVal: Float, maxVal: Float): Float {
        return Math.min(Math.max(v, minVal), maxVal)
    }

    fun clamp01(v: Float): Float {
        return if (v < 0f) 0f else if (v > 1f) 1f else v
    }

    fun smoothstep(t: Float): Float {
        return t * t * (3f - 2f * t)
    }

    fun smoothstepRange(edge0: Float, edge1: Float, x: Float): Float {
        // Maps x to 0..1 between the edges before the cubic ease; edges that are equal divide by
        // zero.
        val t = clamp01((x - edge0) / (edge1 - edge0))
        return t * t * (3f - 2f * t)
    }

    fun inverseLerp(v: Float, a: Float, b: Float): Float {
        return clamp01((v - a) / (b - a))
    }

    /**
     * Volume factor falling with distance: the square of the value clamped to 0..1.
     */
    fun squareAttenuation(v: Float): Float {
        val c = clamp01(v)
        return c * c
    }

    fun square(f: Float): Float {
        return f * f
    }

    fun floorMod(a: Float, m: Float): Float {
        // Moves a negative remainder into 0..m: for a = -1, m = 3, -1 % 3 is -1, giving 2.
        val r = a % m
        return if (r < 0f) r + m else r
    }

    private fun cubicBezier(p0: Float, p1: Float, p2: Float, p3: Float, t: Float): Float {
        val u = 1f - t
        return u * u * u * p0 + 3f * u * u * t * p1 + 3f * u * t * t * p2 + t * t * t * p3
    }

    // Binary search to find t for x, then compute y
    fun bezierYForX(b: Vec2, c: Vec2, x: Float): Float {
        // Curve endpoints are fixed at (0,0) and (1,1), so x near either end returns that end
        // directly.
        if (x > 0.999f) {
            return 1f
        } else if (x < 0.001f) {
            return 0f
        }
        var lo = 0f
        var hi = 1f
        var t = 0.5f
        // Twelve halvings narrow t to within 1/4096, then y is read at the last midpoint.
        repeat(12) {
            t = lerp(lo, hi, 0.5f)
            val bx = cubicBezier(0f, b.x, c.x, 1f, t)
            if (bx < x) lo = t else hi = t
        }
        return cubicBezier(0f, b.y, c.y, 1f, t)
    }

    fun lerp(a: Float, b: Float, v: Float): Float {
        return a + (b - a) * v
    }

    fun arcLength(
        Cx: Float,
        sagitta: Float,
        curvature: Float,
    ): Float {
        val sag2 = sagitta * sagitta
        val C = curvature
        val fourC = 4 * C

        return asinh(abs(C) * 2f * Cx / sag2) * sag2 / fourC +
            Cx * sqrt(
                fourC * C * Cx * Cx / (sag2 * sag2) + 1,
            ) / 2f
    }
}
