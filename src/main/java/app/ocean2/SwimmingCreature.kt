/*
 * SwimmingCreature picks its animation by depth range and sets its horizontal speed from its base
 * speed plus the wind.
 */
package app.ocean2

import animal.OceanVesselsPart
import app.math.MathUtil
import app.ocean2.VesselActor.Companion.VesselInfo
import random.RandomSource
import rs.lib.mp.event.DeltaEvent

open class SwimmingCreature(oceanLife: OceanVesselsPart, symbolName: String, info: VesselInfo) : VesselActor(oceanLife, symbolName, info) {
    init {
        // For the near range (zRange end under 100) it uses animation 3, is interactive and gets a
        // stronger sway scaled like Duck's. Otherwise it uses animation 4, is not interactive and
        // its sway values are left as they are.
        if (info.zRange.end < 100) {
            animationType = 3
            isInteractive = true

            val factor = MathUtil.clamp(info.duration / 14f, 1.0f, 1.6f)
            val factorSq = factor * factor
            swayAmplitude = 0.2f / factorSq
            rotationAmplitude = 0.7f / factorSq

            frequency = 0.003f / factor
            frequency *= 1.0f + (RandomSource.instance.nextFloat() - 0.5f) * 0.1f
        }
        else {
            animationType = 4
            isInteractive = false
        }
    }

    override fun onContextChanged(e: DeltaEvent?) {
        val windMx = context.windSpeed * 3.6f
        // Wind adds 3.6 × 1.5 × 0.2 ≈ 1.08 per unit, so wind 5 gives speed + 5.4.
        vx = speed + windMx * 1.5000001f * 0.2f
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val related = info.zRange
    }
}
