/*
 * Goose is a vessel actor with a livelier sway than Duck. Once it is on stage, a splash particle
 * emitter is attached to it as its drift listener.
 */
package app.ocean2

import animal.OceanVesselsPart
import animal.VesselSplashParticles
import app.ocean2.VesselActor.Companion.VesselInfo
import random.RandomSource

class Goose(oceanLife: OceanVesselsPart, symbolName: String, info: VesselInfo) : VesselActor(oceanLife, symbolName, info) {
    init {
        animationType = 2
        soundName = "yolib/duck-08"
        // The factor is duration/10 and never below 1. Duration 20 gives sway 0.075, rotation
        // 0.1625 and base frequency 0.0025.
        val factor = Math.max(info.duration / 10f, 1.0f)
        swayAmplitude = 0.3f / (factor * factor)
        rotationAmplitude = 0.65f / (factor * factor)

        frequency = 0.005f / factor
        frequency *= 1.0f + (RandomSource.instance.nextFloat() - 0.5f) * 0.1f
    }

    override fun doStageAdded() {
        super.doStageAdded()

        val renderer = oceanLife.renderer;
        // Setup is deferred through the renderer. Density falls as sizeScale grows, so longer
        // durations give larger, sparser splashes.
        renderer.post {
            val particles = VesselSplashParticles(this)
            addChild(particles)
            driftListener = particles
            particles.particles.setScaleDeviation(0.75f)
            particles.particles.setAngles(-80f, 10f)
            val duration = info.duration
            particles.sizeScale = duration / 15f
            particles.particles.densityScale = info.wavelength / (particles.sizeScale * 240)
            particles.x = -width / scale * 0.45f
            particles.y = 0f
        }
    }
}
