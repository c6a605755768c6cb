/*
 * Draws a Stage on a GLSurfaceView and manages its GL lifecycle, frame pacing and paused state.
 * onSurfaceCreated stores the GL handle, creates the thread controller and the stage once, and
 * flags the surface for a reset. The next onSurfaceChanged does that reset: it reloads textures,
 * rebuilds the batch renderer, and dispatches "dropped" and then "created" before sizing.
 * onDrawFrame runs the primary task queue, draws the stage, runs the secondary queue and
 * dispatches frameEvent. drawStage sleeps to hold the rate set by setFrameRate2 and keeps fps.
 * While paused, a timer is started; once it fires, frames only dispatch pausedEvent.
 */
package render

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import app.config2.ErrorReporter
import app.datetime.PeriodicTimer
import app.glthread.GlThreadController
import app.gradient.SpriteBatchRenderer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.AbstractRenderer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MatrixUtils
import rs.lib.mp.pixi.Stage
import sound.SoundPlayer

open class GlRenderer(
    name: String,
    glSurfaceView: GLSurfaceView,
    private val stageBuilder: Stage.Builder
) : AbstractRenderer(name), GLSurfaceView.Renderer {
    /**
     * Created only when null in onSurfaceCreated, so it survives surface re-creation. dispose
     * clears it, and the GL callbacks checkNotNull it.
     */
    var stage: Stage? = null
    /**
     * Set by each onSurfaceCreated. If it is already non-null there, the earlier context was lost,
     * and that is reported.
     */
    var gl: GL10? = null
    val glSurfaceView: GLSurfaceView = glSurfaceView

    /**
     * Set by the frame timer's event. While it is true, onDrawFrame dispatches pausedEvent instead
     * of drawing.
     */
    private var timerTicked = false
    /**
     * Batch renderer, created lazily by getFrameStats and replaced with a new one on each surface
     * reset.
     */
    private var frameStats: SpriteBatchRenderer? = null
    /**
     * Starts as identity, and updateSize overwrites its scale and translation entries in place.
     */
    var projectionMatrix: FloatArray = MatrixUtils.identity()
        private set

    /**
     * The model-view-projection matrix for stage coordinates, the same array as projectionMatrix.
     */
    val mvMatrix: FloatArray
        get() = projectionMatrix
    /**
     * minFrameMillis starts at 0, so no throttling happens until setFrameRate2 gets a rate other
     * than 50. A first call with 50 returns early and leaves the rate unthrottled.
     */
    private var frameRate2 = 50
    private var minFrameMillis = 0L
    private var lastFrameTime = 0L
    /**
     * frameTimeAccum and framesCounted make up the window that drawStage turns into fps.
     */
    private var frameTimeAccum = 0
    private var framesCounted = 0
    var fps = 0
        private set
    /** Milliseconds from the frame before to the last drawn one (0 on the first frame). */
    var frameDelta = 0L
        private set
    /**
     * True after each onSurfaceCreated, so only the next onSurfaceChanged rebuilds textures and
     * batches.
     */
    private var surfaceReset = true
    private val frameTimer = PeriodicTimer(2000, 1)
    private val timerListener = EventListener<Event> { setTimerTicked(true) }

    /**
     * Dispatched (with Event("created")) after a new GL surface is set up; the same dispatcher as
     * updateEvent.
     */
    val surfaceCreatedEvent: EventDispatcher<Any>
        get() = updateEvent

    var pausedEvent = EventDispatcher<Any>()

    /**
     * Renderer options that guides switch on (fun mode).
     */
    val settings = Settings()

    class Settings {
        @JvmField
        val funSettings = FunSettings()
    }

    class FunSettings {
        @JvmField
        var enabled = false
    }
    @JvmField
    var frameEvent = EventDispatcher<Any>()

    /**
     * Dispatched after each drawn frame; the same dispatcher as frameEvent.
     */
    @JvmField
    val onFrame: EventDispatcher<Any> = frameEvent

    /**
     * Registers the timer listener; dispose removes it.
     */
    init {
        frameTimer.timerEvent.add(timerListener)
    }

    /**
     * Sets rendering so isValid reports false. The timer listener is removed before teardown. The
     * thread controller is disposed only if onSurfaceCreated created it, which also set enabled.
     */
    fun dispose() {
        rendering = true
        frameTimer.timerEvent.remove(timerListener)
        stage?.dispose()
        stage = null
        frameStats?.clearBuffers()
        frameStats = null
        textureManager.clearTextures()
        profiler.reset()
        if (enabled) {
            threadController.dispose()
        }
    }

    override fun createTextureManager(): rs.lib.mp.pixi.TextureManager = TextureManager(this)

    private fun getFrameStats(): SpriteBatchRenderer =
        frameStats ?: SpriteBatchRenderer(this).also { frameStats = it }

    /**
     * Draws dob only when it is world-visible, but flushes the batch in every case.
     */
    override fun render(dob: DisplayObject) {
        val renderer = getFrameStats()
        if (dob.isWorldVisible()) {
            renderer.drawObject(dob)
        }
        renderer.flush()
    }

    /**
     * Divides textureCount by 1024 twice, the first time in integer arithmetic. For example,
     * 3,145,728 gives 3.0, and a remainder under 1024 is dropped.
     */
    fun getUsedMemoryMb(): Double {
        return (textureManager.textureCount / 1024).toDouble() / 1024.0
    }

    fun getTotalFrames(): Int = getFrameStats().getDrawCount()

    fun getAverageFrameTime(): Int = getFrameStats().getQuadCount()

    /** Draw calls of the last frame, as the batch renderer counts them. */
    fun getDrawCount(): Int = getTotalFrames()

    /** Quads drawn in the last frame. */
    fun getQuadCount(): Int = getAverageFrameTime()

    /** Texture memory in MB, as getUsedMemoryMb. */
    fun getTextureMemory(): Double = getUsedMemoryMb()

    /** The UI manager of the stage this renderer draws. */
    fun getUiManager(): app.host2.WidgetHost = checkNotNull(stage).uiManager

    /**
     * Goes to the texture manager, which invalidates every texture id and starts the reload tasks.
     */
    fun reloadTextures() {
        textureManager.disposeResources()
    }

    val hasGlContext: Boolean get() = gl != null

    /**
     * Unpausing clears timerTicked and stops the timer, so the next frame draws. Pausing only sets
     * the flag; onDrawFrame starts the timer.
     */
    fun setPausedState(paused: Boolean) {
        if (!paused) {
            timerTicked = false
            frameTimer.stop()
        }
        this.paused = paused
    }

    fun onResume() = Unit

    /**
     * The viewport uses the width and height last stored by updateSize. The first frame only
     * records its time. A negative delta (clock set back) counts as 0. A short frame sleeps the
     * remainder: at 30 fps, minFrameMillis is 33, so a 20 ms frame sleeps 13 ms and is measured
     * again. If the sleep is interrupted, the delta measured before the sleep is kept.
     */
    fun drawStage(stage: Stage) {
        textureManager.initialize()
        stage.updateTransform()
        GLES20.glViewport(0, 0, width, height)
        getFrameStats().drawFrame()
        var frameMillis = System.currentTimeMillis()
        if (lastFrameTime == 0L) {
            lastFrameTime = frameMillis
        } else {
            var deltaFrame = frameMillis - lastFrameTime
            if (deltaFrame < 0L) deltaFrame = 0L
            if (deltaFrame < minFrameMillis) {
                try {
                    Thread.sleep(minFrameMillis - deltaFrame)
                    frameMillis = System.currentTimeMillis()
                    deltaFrame = frameMillis - lastFrameTime
                } catch (error: InterruptedException) {
                    error.printStackTrace()
                }
            }
            lastFrameTime = frameMillis
            frameDelta = deltaFrame
            frameTimeAccum += deltaFrame.toInt()
            // fps takes the frames counted before the current one. At a steady 20 ms per frame,
            // the first window gives 49 and later windows give 50, because the counter restarts at
            // 1.
            if (frameTimeAccum >= 1000) {
                fps = framesCounted
                framesCounted = 0
                frameTimeAccum = 0
            }
            framesCounted++
        }
        threadController.tick()
    }

    /**
     * Returns early when the size is unchanged, so lifecycleEvent fires only on a real change. In
     * GL's column-major layout, the matrix maps pixels to clip space: x' = 2x/w - 1 and y' = 1 -
     * 2y/h. This puts the origin at the top-left with y pointing down. For example, x = 400 on an
     * 800-pixel-wide surface maps to 0.
     */
    fun updateSize(width: Int, height: Int) {
        if (this.width == width && this.height == height) return
        this.width = width
        this.height = height
        projectionMatrix[0] = 2f / this.width.toFloat()
        projectionMatrix[5] = -2f / this.height.toFloat()
        projectionMatrix[12] = -1f
        projectionMatrix[13] = 1f
        lifecycleEvent.dispatch(null)
    }

    fun onInputEvent(event: SoundPlayer) = Unit

    /**
     * minFrameMillis is 1000/rate, truncated: 60 gives 16 ms.
     */
    fun setFrameRate2(frameRate: Int) {
        if (frameRate2 == frameRate) return
        frameRate2 = frameRate
        minFrameMillis = (1000f / frameRate.toFloat()).toLong()
    }

    fun setTimerTicked(value: Boolean) {
        timerTicked = value
    }

    /**
     * Throws IllegalStateException while no stage exists, that is, before the first
     * onSurfaceCreated or after dispose.
     */
    override fun createRenderState(): Stage = checkNotNull(stage)

    /**
     * The renderer's own texture manager, which new textures register with (one per renderer).
     */
    override fun createDefaultTextureManager(): rs.lib.mp.pixi.TextureManager = textureManager

    /**
     * False once disposed.
     */
    override fun isValid(): Boolean = !rendering

    fun requireTextureManager(): rs.lib.mp.pixi.TextureManager = textureManager

    /*==================================================================*
     * Renderer
     *==================================================================*/

    override fun onDrawFrame(gl: GL10?) {
        // A busy thread controller skips the whole frame, queues included.
        if (threadController.isBusy()) {
            return
        }
        val stage = checkNotNull(stage)
        // The first paused frame starts the timer. Frames keep drawing until its event sets
        // timerTicked.
        if (paused && !timerTicked) {
            if (!frameTimer.isRunning) {
                frameTimer.start()
                frameTimer.tick()
            }
        }
        // Once ticked, frames draw nothing and leave both queues untouched until
        // setPausedState(false).
        if (timerTicked) {
            pausedEvent.dispatch(null)
            return
        }
        // The count is taken before the tasks run, so tasks queued during this loop stay for the
        // next frame. Only the first count entries are removed. Primary tasks run before the draw
        // and secondary tasks after it.
        val primaryCount = primaryQueue.size
        if (primaryCount != 0) {
            for (i in 0 until primaryCount) {
                primaryQueue[i].invoke()
            }
            primaryQueue.subList(0, primaryCount).clear()
        }
        drawStage(stage)
        val secondaryCount = secondaryQueue.size
        if (secondaryCount != 0) {
            for (i in 0 until secondaryCount) {
                secondaryQueue[i].invoke()
            }
            secondaryQueue.subList(0, secondaryCount).clear()
        }
        frameEvent.dispatch(null)
        // In on-demand mode, this tells listeners that a frame was produced.
        if (isOnDemand()) {
            stateChangeEvent.dispatch(null)
        }
    }

    /**
     * The first call after a surface creation does the full reset. Later calls only resize the
     * projection and the stage.
     */
    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        val stage = checkNotNull(stage)
        if (surfaceReset) {
            surfaceReset = false
            reloadTextures()
            renderEvent.dispatch(Event("dropped"))
            frameStats?.clearBuffers()
            frameStats = SpriteBatchRenderer(this)
            updateSize(width, height)
            updateEvent.dispatch(Event("created"))
            stage.setSize(width, height)
        } else {
            updateSize(width, height)
            stage.setSize(width, height)
        }
    }

    /**
     * Reports a lost context when a GL handle is already set. The stage and the thread controller
     * are created only once, and surfaceReset makes the next onSurfaceChanged rebuild GL
     * resources.
     */
    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        if (this.gl != null) {
            ErrorReporter.report(IllegalStateException("glContext lost"))
        }
        profiler.reset()
        this.gl = gl
        if (!enabled) {
            threadController = GlThreadController(glSurfaceView)
            enabled = true
        }
        if (stage == null) {
            stage = stageBuilder.create(this)
        }
        surfaceReset = true

        val textureUnits = FloatArray(1)
        val textureSize = IntArray(1)
        // GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT
        GLES20.glGetFloatv(34047, textureUnits, 0)
        // The anisotropy level is capped at 8. A failed query leaves the array at 0.
        quality = Math.min(textureUnits[0].toInt(), 8)
        GLES20.glGetIntegerv(3379, textureSize, 0)
        // budget stores the integer queried just above, unchanged.
        budget = textureSize[0]
        // Without a GL driver (a host with no GL) the version string is missing.
        val glVersion = GLES20.glGetString(GLES20.GL_VERSION) ?: ""
        glesMajorVersion = if (glVersion.contains("OpenGL ES 3.")) 3 else 2
    }

    /**
     * Throws with the caller's label whenever isOnMainThread is false.
     */
    open fun checkGlThread(from: String) {
        if (!isOnMainThread) {
            throw RuntimeException("$from Wrong GL thread. Current:${Thread.currentThread()}")
        }
    }

    override fun isOnDemand(): Boolean = glSurfaceView.renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY
}
