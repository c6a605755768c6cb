/*
 * Vessel splash particles, built and started in the constructor with a point size of 100 and an
 * alpha of 1. They use a point scale of 1.2 and set no time-left value.
 */
package animal

import app.particles.ParticleSystem
import app.ocean2.VesselActor

class VesselSplashParticles(private val vessel: VesselActor) : ParticleLayer(vessel) {
    /**
     * Setting 0.5 makes the point size 50. The setter uses `particles`, so it only works after
     * init has run.
     */
    var sizeScale = 1f
        set(value) {
            field = value
            particles.setPointSize(particleSize * value)
        }
    private var particleSize = 1f
    private var emissionRate = 1f

    init {
        val renderer = vessel.oceanLife.renderer
        particleSize = 100f
        emissionRate = 1f
        particles = ParticleSystem(renderer)
        particles.loadProgram(ParticleSystem.ProgramType.UPDATE, "shaders/particles/update.glsl", emptySet())
        particles.loadProgram(ParticleSystem.ProgramType.RENDER, "shaders/particles/render.glsl", emptySet())
        particles.loadTexture("water/textures/splash.jpg", 12)
        particles.setSize(16)
        particles.setPointSize(particleSize)
        particles.setAlpha(emissionRate)
        particles.setPointScale(1.2f)
        particles.setDensity(2)
        particles.start()
    }
}
