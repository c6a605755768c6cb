/*
 * Splash particles built right away in the constructor, with a base size and rate of 1. The scale
 * arguments therefore become the absolute point size and alpha. The constructor does not start the
 * system.
 */
package animal

import app.particles.ParticleSystem
import rs.lib.mp.pixi.AbstractRenderer
import yo.lib.gl.stage.landscape.LandscapeActor

class SpriteSplashParticles(renderer: AbstractRenderer, sprite: LandscapeActor) : ParticleLayer(sprite) {
    private var particleSize = 1f
    private var emissionRate = 1f

    init {
        particles = ParticleSystem(renderer)
        particles.loadProgram(ParticleSystem.ProgramType.UPDATE, "shaders/particles/update.glsl", emptySet())
        particles.loadProgram(ParticleSystem.ProgramType.RENDER, "shaders/particles/render.glsl", emptySet())
        particles.loadTexture("water/textures/splash.jpg", 12)
        particles.setSize(16)
        particles.setPointSize(particleSize)
        particles.setAlpha(emissionRate)
        particles.setPointScale(1.25f)
        particles.setTimeLeft(0.3f)
        particles.setDensity(2)
    }

    /**
     * A scale of 3 sets the alpha to 3; calls replace each other rather than compounding.
     */
    fun scaleEmission(scale: Float) {
        particles.setAlpha(emissionRate * scale)
    }

    fun scaleSize(scale: Float) {
        particles.setPointSize(particleSize * scale)
    }
}
