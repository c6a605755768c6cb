package render

import java.lang.reflect.Proxy
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Stands in for the device's part of a GLSurfaceView where the host has no GL (Robolectric). The
 * view starts its own GL thread when it gets its renderer; here that thread never gets a surface
 * and only runs the view's queued events (touches, keys). The driver queues the renderer's calls
 * there as well: surface created and changed (once), then a frame every frameMillis. So frames
 * and queued events run on the view's one GL thread, apart from the main thread, as on a device.
 * The renderer and everything it draws run unchanged; its GL calls go to whatever GLES the host
 * has.
 */
class GlFrameDriver @JvmOverloads constructor(
    private val renderer: GlRenderer,
    private var width: Int,
    private var height: Int,
    private val frameMillis: Long = 16L
) {
    private val view = renderer.glSurfaceView
    private var clock: Timer? = null
    private val clockFrameQueued = AtomicBoolean()
    private var surfaceCreated = false
    private var lastFrameAt = 0L

    /**
     * What failed on the GL thread first (a frame, or a queued event, which ends the thread).
     */
    @Volatile
    var failure: Throwable? = null
        private set

    /**
     * Frames drawn so far.
     */
    @Volatile
    var frameCount = 0L
        private set

    private val gl: GL10 = Proxy.newProxyInstance(
        GL10::class.java.classLoader,
        arrayOf(GL10::class.java)
    ) { _, method, _ ->
        when (method.returnType) {
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            java.lang.Float.TYPE -> 0f
            else -> null
        }
    } as GL10

    private val config = object : EGLConfig() {}

    /** Runs on the GL thread, at most one frame every frameMillis, as a display's refresh paces it. */
    private fun frame() {
        if (failure != null) return
        val wait = lastFrameAt + frameMillis - System.currentTimeMillis()
        if (wait > 0) Thread.sleep(wait)
        lastFrameAt = System.currentTimeMillis()
        try {
            if (!surfaceCreated) {
                surfaceCreated = true
                Thread.currentThread().setUncaughtExceptionHandler { _, e -> failure = failure ?: e }
                renderer.onSurfaceCreated(gl, config)
                renderer.onSurfaceChanged(gl, width, height)
            }
            renderer.onDrawFrame(gl)
            frameCount++
        } catch (e: Throwable) {
            failure = e
        }
    }

    private val clockFrame = Runnable {
        clockFrameQueued.set(false)
        frame()
    }

    /**
     * Creates the surface (once) and draws a frame every frameMillis on the GL thread.
     */
    fun start() {
        if (clock != null) return
        clock = Timer("GL frame clock", true).apply {
            schedule(object : TimerTask() {
                override fun run() {
                    if (!clockFrameQueued.getAndSet(true)) view.queueEvent(clockFrame)
                }
            }, 0L, frameMillis)
        }
    }

    /**
     * Stops drawing frames, waiting (at most 10 s) for what the GL thread runs now; start()
     * resumes them. Throws what failed on the GL thread.
     */
    fun stop() {
        clock?.cancel()
        clock = null
        val idle = CountDownLatch(1)
        view.queueEvent { idle.countDown() }
        idle.await(10, TimeUnit.SECONDS)
        failure?.let { throw AssertionError("the GL thread failed", it) }
    }

    /**
     * Waits (at most 10 s) until the GL thread has run what was queued to it before this call
     * (events, the renderer's tasks) and drawn one more frame; throws what failed there.
     */
    fun drawFrame() {
        call { frame() }
    }

    /**
     * Runs the block on the GL thread after what was queued to it before, and returns its result
     * (waits at most 10 s): the screen's model and stage live there. Throws what failed there.
     */
    fun <T> call(block: Callable<T>): T {
        val done = CountDownLatch(1)
        var result: T? = null
        var error: Throwable? = null
        view.queueEvent {
            try {
                result = block.call()
            } catch (e: Throwable) {
                error = e
            }
            done.countDown()
        }
        val end = System.currentTimeMillis() + 10_000
        while (!done.await(20, TimeUnit.MILLISECONDS) && failure == null) {
            if (System.currentTimeMillis() > end) throw AssertionError("the GL thread ran nothing in 10 s")
        }
        failure?.let { throw AssertionError("the GL thread failed", it) }
        error?.let { throw it }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    fun resize(width: Int, height: Int) {
        this.width = width
        this.height = height
        view.queueEvent {
            if (surfaceCreated) renderer.onSurfaceChanged(gl, width, height)
        }
    }
}
