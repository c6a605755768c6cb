package app.landscape4

import kotlin.math.ln

/**
 * Fog constants. Visibility is the distance at which the contrast of a dark object falls to 2%,
 * so the fog density for visibility v is -ln(0.02) / v.
 */
object FogConstants {
    private const val CONTRAST_THRESHOLD = 0.02

    private val densityScale = (-ln(CONTRAST_THRESHOLD)).toFloat()

    @JvmStatic
    fun getDensityScale(): Float = densityScale
}
