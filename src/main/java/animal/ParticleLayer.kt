/*
 * Base sprite that updates and draws a subclass-supplied `ParticleSystem` for one landscape actor.
 * `setTime` feeds the clock, and each render advances the particles by the time since the previous
 * render. Construction must happen on the GL thread, and removal from the stage disposes the
 * particles.
 */
package animal

import android.opengl.GLES20
import app.particles.ParticleSystem
import rs.lib.mp.pixi.GlSpriteBase
import app.config2.Dispatcher
import yo.lib.gl.stage.landscape.LandscapeActor

abstract class ParticleLayer(private val actor: LandscapeActor) : GlSpriteBase() {
    lateinit var particles: ParticleSystem
    private var currentTime = 0f
    private var lastTime = 0f

    init {
        Dispatcher.assertGlThread()
    }

    val isReady: Boolean
        get() = particles.isReady()

    fun setTime(time: Float) {
        currentTime = time
    }

    override fun doInit() {

    }

    override fun doRender(transform: FloatArray) {
        // Times of 1.0 and then 1.25 give an elapsed value of 0.25.
        val elapsed = currentTime - lastTime
        lastTime = currentTime
        // The step is zero until the system reports it has rendered.
        val sineTime = if (particles.isRendered()) elapsed else 0f
        // Records whether stencil and scissor tests were on, so that only those that were enabled
        // get re-enabled before drawing.
        val stencil = GLES20.glIsEnabled(GLES20.GL_STENCIL_TEST)
        val scissor = GLES20.glIsEnabled(GLES20.GL_SCISSOR_TEST)
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        GLES20.glDisable(GLES20.GL_STENCIL_TEST)
        particles.update(currentTime, sineTime)
        particles.transform = transform
        particles.matrix = actor.content.requestColorTransform()
        actor.context.applyColorTransform(particles.matrix, actor.worldZ)
        if (stencil) {
            GLES20.glEnable(GLES20.GL_STENCIL_TEST)
        }
        if (scissor) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        }
        particles.render()
    }

    override fun doStageRemoved() {
        particles.dispose()
        super.doStageRemoved()
    }

    fun start() {
        particles.start()
    }
}
