package app.util

import kotlin.math.roundToInt

/**
 * Rounding and interpolation helpers.
 */
object MathUtils {

    /**
     * Maps value from inFrom..inTo onto outFrom..outTo, clamped at both ends.
     */
    @JvmStatic
    fun interpolate(value: Float, inFrom: Float, inTo: Float, outFrom: Float, outTo: Float): Float =
        app.math.MathUtils.interpolate(value, inFrom, inTo, outFrom, outTo)

    /**
     * Nearest whole number (halves go up): 2.5 gives 3, -2.5 gives -2.
     */
    @JvmStatic
    fun roundToInt(value: Float): Int = Math.round(value)

    @JvmStatic
    fun round(value: Float): Int = Math.round(value)

    /**
     * Whole part, toward zero: 2.7 gives 2, -2.7 gives -2.
     */
    @JvmStatic
    fun toInt(value: Float): Int = value.toInt()

    @JvmStatic
    fun toInt(value: Double): Int = value.toInt()

    /**
     * A size rounded to whole pixels.
     */
    @JvmStatic
    fun adjustSize(value: Float): Float = value.roundToInt().toFloat()

    @JvmStatic
    fun getFraction(value: Float): Float = app.math.MathUtils.getFraction(value)
}
