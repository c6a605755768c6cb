package app.sky

import app.sky2.ColorTable
import app.sky2.FloatTable

/**
 * Light tables by altitude in degrees, read by SkyColorModel.
 */

/**
 * Ambient sky colour by sun altitude: night blue, violet in deep twilight, warm at the horizon,
 * blue in the day.
 */
val skyColors = ColorTable(
    -18f to 0x0b1530,
    -12f to 0x1b2a4f,
    -6f to 0x3c4a78,
    -3f to 0x8a6f8a,
    0f to 0xe09a6a,
    3f to 0xf0b88a,
    8f to 0xa9c8e8,
    20f to 0x8ab8e6,
    90f to 0x7aaee6
)

/**
 * Colour of the sun light on the landscape by sun altitude: dark blue at night, red and orange
 * near the horizon, white in the day.
 */
val sunLightColors = ColorTable(
    -18f to 0x2a3350,
    -10f to 0x3a4260,
    -6f to 0x5a5a78,
    -2f to 0xa07a7a,
    0f to 0xe08a5a,
    3f to 0xf4b080,
    8f to 0xfce0c0,
    15f to 0xffffff,
    90f to 0xffffff
)

/**
 * Colour of the moon light by moon altitude: none below the horizon, cold blue above it.
 */
val moonLightColors = ColorTable(
    -5f to 0x1a2036,
    0f to 0x3a4565,
    10f to 0x5a6a90,
    30f to 0x7080a8,
    90f to 0x8090b8
)

/**
 * Strength of the daylight tint (0..1) by sun altitude.
 */
val tintIntensities = FloatTable(
    -18f to 0.25f,
    -6f to 0.35f,
    0f to 0.6f,
    6f to 0.85f,
    15f to 1f,
    90f to 1f
)
