package app.sky2

/**
 * Colour of the sky near the horizon, as the air (fog) sees it, by sun altitude in degrees:
 * night blue, a warm band around sunrise and sunset, pale blue in the day.
 */
object SkyColorTable {
    @JvmField
    val table = ColorTable(
        -18f to 0x1a2236,
        -12f to 0x242e48,
        -6f to 0x4a5070,
        -2f to 0x9a7e88,
        0f to 0xc8a090,
        4f to 0xc0c4cc,
        10f to 0xc8d4e0,
        90f to 0xd8e2ea
    )
}

/**
 * Colour of the ground haze by sun altitude in degrees.
 */
object GroundColorTable {
    @JvmField
    val table = ColorTable(
        -18f to 0x101420,
        -12f to 0x181e2c,
        -6f to 0x303848,
        -2f to 0x5c5458,
        0f to 0x807060,
        6f to 0x9daab2,
        90f to 0xa8b4bc
    )
}

/**
 * Height of the bright band above the horizon (a factor of 64 px) by the adjusted sun elevation:
 * widest when the sun is at the horizon, thin at noon and at night.
 */
object HorizonHeightTable {
    @JvmField
    val interpolator = rs.lib.mp.interpolator.Interpolator(
        arrayOf(
            rs.lib.mp.interpolator.InterpolationPoint(-12f, 0f),
            rs.lib.mp.interpolator.InterpolationPoint(-6f, 0.5f),
            rs.lib.mp.interpolator.InterpolationPoint(0f, 1f),
            rs.lib.mp.interpolator.InterpolationPoint(6f, 0.8f),
            rs.lib.mp.interpolator.InterpolationPoint(15f, 0.3f),
            rs.lib.mp.interpolator.InterpolationPoint(20f, 0.2f)
        )
    )
}

/**
 * Height of the overcast layer (a factor of 66 px) by sun elevation.
 */
object OvercastHeightTable {
    @JvmField
    val interpolator = rs.lib.mp.interpolator.Interpolator(
        arrayOf(
            rs.lib.mp.interpolator.InterpolationPoint(-12f, 0.2f),
            rs.lib.mp.interpolator.InterpolationPoint(-0.8333333f, 0.5f),
            rs.lib.mp.interpolator.InterpolationPoint(0f, 0.6f),
            rs.lib.mp.interpolator.InterpolationPoint(8f, 1f),
            rs.lib.mp.interpolator.InterpolationPoint(20f, 1.2f)
        )
    )
}

/**
 * Colour of the glow around the sun by sun elevation: deep red below the horizon, orange at
 * sunrise, near white high in the sky.
 */
object SunGlowTable {
    @JvmField
    val interpolator = ColorStopInterpolator(
        arrayOf(
            rs.lib.mp.interpolator.InterpolationPoint(-6f, 0x802010),
            rs.lib.mp.interpolator.InterpolationPoint(-2f, 0xff6020),
            rs.lib.mp.interpolator.InterpolationPoint(0f, 0xff8040),
            rs.lib.mp.interpolator.InterpolationPoint(5f, 0xffb070),
            rs.lib.mp.interpolator.InterpolationPoint(15f, 0xfff0d0),
            rs.lib.mp.interpolator.InterpolationPoint(90f, 0xffffff)
        )
    )
}
