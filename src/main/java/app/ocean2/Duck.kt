/*
 * Duck is a vessel actor whose heading and speed follow the wind. The constructor sets a gentle
 * sway from the vessel's duration. updateDirection runs when the stage is added and on every
 * context change. Offscreen placement picks the screen edge by the sign of the wind, and
 * WindFactor scales values such as spawn intervals down as wind grows.
 */
package app.ocean2

import animal.OceanVesselsPart
import app.landscape4.LandscapeContext
import app.math.MathUtil
import app.ocean2.VesselActor.Companion.PlacementMode
import app.ocean2.VesselActor.Companion.VesselInfo
import kotlin.math.abs
import random.RandomSource
import rs.lib.mp.event.DeltaEvent
import yo.lib.gl.effects.water.real.WaterLayer

class Duck(oceanLife: OceanVesselsPart, symbolName: String, info: VesselInfo) : VesselActor(oceanLife, symbolName, info) {

    init {
        animationType = 3
        soundName = "yolib/duck-08"
        // Duration/14 is clamped to 1..1.6 and squared for the amplitudes. For example, duration
        // 21 gives factor 1.5, sway 0.05/2.25 ≈ 0.022, rotation ≈ 0.27 and base frequency 0.002.
        val factor = MathUtil.clamp(info.duration / 14f, 1.0f, 1.6f)
        val factorSq = factor * factor
        swayAmplitude = 0.05f / factorSq
        rotationAmplitude = 0.6f / factorSq

        frequency = 0.003f / factor
        frequency *= 1.0f + (RandomSource.instance.nextFloat() - 0.5f) * 0.1f
    }

    private fun updateDirection() {
        val windSpeed = context.windSpeed
        val windMag = abs(windSpeed)
        val isActiveWind = windMag > 1e-6f

        // Below 1e-6 the current direction and vx are kept. Otherwise negative wind gives
        // direction 1 and any other wind gives 2. The speed magnitude grows with the square of the
        // wind, so wind -5 gives |speed| × 1.5.
        if (isActiveWind) {
            direction = if (windSpeed < 0f) 1 else 2;
            val baseSpeed = Math.abs(speed)
            val dx = baseSpeed * (1f +  windMag * windMag * 0.02f);
            vx = dx * directionSign
        }
    }

    override fun placeHorizontally(mode: PlacementMode) {
        val windSpeed = context.windSpeed
        val windMag = abs(windSpeed)
        val isActiveWind = windMag > 1e-6f

        // Only offscreen placements with wind are handled here. The duck goes to the screen edge
        // for its direction, is shifted half its width past it, and the superclass placement is
        // skipped.
        if ((mode == PlacementMode.OFFSCREEN_INSTANT || mode == PlacementMode.OFFSCREEN_DELAYED) && isActiveWind) {
            direction = if (windSpeed < 0f) 1 else 2;
            if (direction == 2) {
                screenX = 0f
                worldX -= width / 2
            }
            else {
                screenX = landscapeView.width.toFloat()
                worldX += width / 2
            }
            return
        }

        super.placeHorizontally(mode)
    }

    override fun onContextChanged(e: DeltaEvent?) {
        updateDirection()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateDirection()
    }

    // region WindFactor

    companion object WindFactor {
        fun adjustForWind(context: LandscapeContext, f:Float):Float {
            val windSpeed = context.windSpeed
            val windMag = abs(windSpeed)
            var f = f
            val windMax = WaterLayer.normalizeWindSpeed(windMag)
            // Divides by 1 + 3 × the normalized wind, so a normalized value of 0.5 turns 10 into
            // 4.
            f /= 1f + windMax * 3f;
            return f
        }

        /**
         * A spawn interval for sailing vessels, shortened by the wind the same way (adjustForWind).
         */
        fun correctSpawnInterval(context: LandscapeContext, interval: Float): Float = adjustForWind(context, interval)
    }

    // endregion
}
