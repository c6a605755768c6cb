/*
 * Converts degrees to radians by multiplying by pi/180, so 180 gives pi.
 */
package app.math

object AngleUtil {

    @JvmStatic
    fun toRadians(degrees: Double): Double = degrees * Math.PI / 180.0
}
