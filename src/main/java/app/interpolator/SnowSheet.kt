package app.interpolator

import rs.lib.mp.pixi.Texture

/**
 * Draws snow as the rain sheet draws rain, with square flakes: they fall about four times slower
 * than rain drops, are fewer, and lean half as much with the wind. Falling comes from the rain
 * sheet's shader and its uniform "uData".
 */
class SnowSheet(texture: Texture) : RainSheet(texture) {
    override val sheetName get() = "SnowSheet"
    override val particleName get() = "snow"
    override val particlesPerUnit get() = 2f
    // A flake is a square of 6 pixels at scale 1, centred horizontally on x.
    override val particleWidth get() = 6 * scale
    override val particleHeight get() = 6 * scale
    override val fallTime get() = 4000
    override val windLean get() = 35.0f
}
