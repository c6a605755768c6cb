/*
 * Splash particles for an ocean animal, fewer the larger the animal. The particle system is built
 * only once the renderer is ready, so `particles` is unset until that callback runs. After that,
 * the scale methods multiply the base values stored here.
 */
package animal

import app.particles.ParticleSystem

class AnimalSplashParticles(animal: OceanAnimal) : ParticleLayer(animal) {
  private var splashSize = 1f
  private var particleCount = 1f

  init {
    val renderer = animal.oceanLife.renderer
    splashSize = 250f
    // Shrinks with the animal's scale: at scale 2 the base is 5, and `scaleEmission(0.5)` then
    // passes 2.5 to `setAlpha`.
    particleCount = 10f / animal.scale
    // Everything that touches `particles` must wait until this callback has assigned it.
    renderer.invokeWhenReady {
      particles = ParticleSystem(renderer)
      particles.loadProgram(ParticleSystem.ProgramType.UPDATE, "shaders/particles/update.glsl", emptySet())
      particles.loadProgram(ParticleSystem.ProgramType.RENDER, "shaders/particles/render.glsl", emptySet())
      particles.loadTexture("water/textures/splash.jpg", 12)
      particles.setSize(16)
      particles.setPointSize(splashSize)
      particles.setAlpha(this.particleCount)
      particles.setPointScale(1.25f)
      particles.setTimeLeft(0.3f)
      particles.setDensity(2)
    }
  }

  /**
   * The base value stays fixed and each call replaces the last one instead of compounding it.
   */
  fun scaleEmission(scale: Float) {
    particles.setAlpha(particleCount * scale)
  }

  fun scaleSize(scale: Float) {
    particles.setPointSize(splashSize * scale)
  }
}
