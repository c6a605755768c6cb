package render

import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import java.lang.reflect.Proxy
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Stands in for the GL thread of a GLSurfaceView where the device has no GL (Robolectric): the
 * renderer's callbacks (surface created, surface changed, draw frame) are called on the given
 * looper, one frame every frameMillis. The renderer and everything it draws run unchanged; the GL
 * calls it makes go to whatever GLES the host has.
 */
class GlFrameDriver @JvmOverloads constructor(
    private val renderer: GLSurfaceView.Renderer,
    private var width: Int,
    private var height: Int,
    private val frameMillis: Long = 16L,
    looper: Looper = Looper.getMainLooper()
) {
    private val handler = Handler(looper)
    private var started = false
    private var running = false

    /**
     * Frames drawn so far.
     */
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

    private val frame = object : Runnable {
        override fun run() {
            if (!running) return
            drawFrame()
            handler.postDelayed(this, frameMillis)
        }
    }

    /**
     * Creates the surface (once) and starts drawing frames.
     */
    fun start() {
        if (running) return
        running = true
        handler.post {
            if (!started) {
                started = true
                renderer.onSurfaceCreated(gl, config)
                renderer.onSurfaceChanged(gl, width, height)
            }
            frame.run()
        }
    }

    /**
     * Stops drawing frames; start() resumes them.
     */
    fun stop() {
        running = false
        handler.removeCallbacks(frame)
    }

    /**
     * Draws one frame now, on the calling thread.
     */
    fun drawFrame() {
        renderer.onDrawFrame(gl)
        frameCount++
    }

    fun resize(width: Int, height: Int) {
        this.width = width
        this.height = height
        if (started) {
            renderer.onSurfaceChanged(gl, width, height)
        }
    }
}
