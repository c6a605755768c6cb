package skymodel

import app.sky2.FloatTable

/**
 * Strength of the glow around the sun by sun elevation in degrees: none well below the horizon,
 * strongest just above it.
 */
object GlowFactorTable {
    @JvmField
    val table = FloatTable(
        -6f to 0f,
        -2f to 0.3f,
        0f to 0.8f,
        5f to 1f,
        20f to 0.6f,
        90f to 0.4f
    )
}

/**
 * Size of the sun glow by sun elevation in degrees: wide at the horizon, smaller high up.
 */
object GlowScaleTable {
    @JvmField
    val table = FloatTable(
        -6f to 1.6f,
        0f to 1.4f,
        10f to 1f,
        90f to 0.8f
    )
}

/**
 * Size of the sun disc by sun elevation in degrees: the sun looks bigger near the horizon.
 */
object SunScaleTable {
    @JvmField
    val table = FloatTable(
        -2f to 1.3f,
        0f to 1.25f,
        10f to 1f,
        90f to 0.9f
    )
}
