/*
 * Recomputes the shared smoke parameters from the absolute current wind speed and the temperature
 * whenever the base class runs doUpdate. Stronger wind gives lower peak alpha, quicker fades,
 * bigger and wider-spread puffs and shorter spawn intervals.
 */
package yo.lib.gl.effects.smoke

import app.util.MathUtils
import app.config2.FloatRange
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureRegion
import kotlin.math.abs

/**
 * Texture smoke animation whose look depends on wind speed and temperature
 */
class HouseSmoke(subTextures: Array<TextureRegion>, puffContainer: DisplayObjectContainer? = null) : Smoke(subTextures, puffContainer) {
    override fun doUpdate() {
        val windSpeed = abs(currentWindSpeed)
        // Colder air gets the higher factor, and the factor scales peak alpha.
        val temperatureFactor = MathUtils.interpolate(temperature, -20f, 30f, 0.7f, 0.1f)
        topAlpha = MathUtils.interpolate(windSpeed, 1f, 20f, 1f, 0f) * temperatureFactor
        topAlphaPhaseMs = MathUtils.interpolate(windSpeed, 5f, 15f, 3000f, 200f).toLong()
        fadeAlphaPhaseMs = MathUtils.interpolate(windSpeed, 5f, 15f, 3000f, 200f).toLong()
        alphaSpeed = MathUtils.interpolate(windSpeed, 5f, 15f, 0.05f, 0.4f)
        val scale = MathUtils.interpolate(windSpeed, 1f, 15f, 0.1f, 0.15f)
        // Start scale varies by 25% either way, e.g. scale 0.12 gives 0.09 to 0.15.
        val scaleRangeDelta = scale / 100f * 25
        startScaleRange = FloatRange(scale - scaleRangeDelta, scale + scaleRangeDelta)
        scaleSpeed = MathUtils.interpolate(windSpeed, 0f, 15f, 0.04f, 0.1f)
        spreadRadius = MathUtils.interpolate(windSpeed, 1f, 15f, 0.9f, 4f)
        val interval = MathUtils.interpolate(windSpeed, 1f, 12f, 800f, 1f)
        spawnIntervalRange = FloatRange(interval, interval)
    }
}
