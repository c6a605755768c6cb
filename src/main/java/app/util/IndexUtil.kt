package app.util

/**
 * Small number helpers for sizes and factors.
 */
object IndexUtil {

    /**
     * The value, but not less than min: atLeast(0f, -3f) is 0.
     */
    @JvmStatic
    fun atLeast(min: Float, value: Float): Float = if (value < min) min else value

    /**
     * The value, but not more than max: atMost(1f, 3f) is 1.
     */
    @JvmStatic
    fun atMost(max: Float, value: Float): Float = if (value > max) max else value

    /**
     * The value limited to max (100 with limit 60 gives 60).
     */
    @JvmStatic
    fun limit(value: Float, max: Float): Float = if (value > max) max else value

    /**
     * The value kept in 0..max.
     */
    @JvmStatic
    fun clamp(max: Double, value: Double): Double = if (value > max) max else if (value < 0.0) 0.0 else value

    @JvmStatic
    fun max(a: Float, b: Float): Float = if (a >= b) a else b

    @JvmStatic
    fun max(a: Int, b: Int): Int = if (a >= b) a else b

    @JvmStatic
    fun min(a: Float, b: Float): Float = if (a <= b) a else b

    @JvmStatic
    fun min(a: Int, b: Int): Int = if (a <= b) a else b

    /**
     * The longer side of the screen, the width an image is scaled to fit.
     */
    @JvmStatic
    fun scaleFactor(screenWidth: Int, screenHeight: Int): Int = max(screenWidth, screenHeight)
}
