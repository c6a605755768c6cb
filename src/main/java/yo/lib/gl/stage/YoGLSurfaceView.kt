/*
 * Base GLSurfaceView that owns a GlRenderer whose stage is an AndroidYoStage, picks an EGL setup
 * per device, and forwards touch input to the GL thread. Each touch is copied, stored as
 * currentGlEvent and queued for the stage, and the same touch also feeds scroll and scale
 * detectors whose events wrap currentGlEvent and are dispatched through queueEvent. When
 * Log2.deferSurfacePause is set, onPause only raises a flag, and the parent pause runs after the
 * renderer fires pausedEvent. Subclasses implement doGlSurfaceCreated and may override
 * doTouchEvent and doDispose.
 */
package yo.lib.gl.stage

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.core.view.GestureDetectorCompat
import app.config2.DebugFlags
import app.config2.Dispatcher
import core.AppContext
import app.gradient.TouchInputEvent
import app.config2.Log2
import render.GlRenderer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.ScaleEvent
import rs.lib.mp.pixi.ScrollEvent
import rs.lib.mp.pixi.Stage
import rs.lib.mp.event.Signal
import thread.ThreadController

abstract class YoGLSurfaceView(c: Context) : GLSurfaceView(c) {
    var isPaused = false
        private set
    @JvmField
    var isSurfaceCreated = false
    val c: Context
    /**
     * Becomes true once the parent onPause has actually run from onPausedRender; onResume relies
     * on it to know whether a parent resume is needed.
     */
    internal var isSuperPause = false
    @JvmField
    val onSurfaceCreated = Signal<Event>()
    @JvmField
    val onGlTouch = EventDispatcher<PixiEvent>()
    val onGlScroll = EventDispatcher<ScrollEvent>()
    val onGlScale = EventDispatcher<ScaleEvent>()
    /**
     * Set by onTouchEvent before the detectors are fed, which is why the gesture callbacks can
     * require it to be non-null.
     */
    private var currentGlEvent: PixiEvent? = null
    private val onGlSurfaceCreatedHandler: EventListener<Any>
    private val onPausedRender: EventListener<Any>
    @JvmField
    val renderer: GlRenderer

    private var simpleGestureDetector = GestureDetectorCompat(
            getContext(),
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                    val t = System.currentTimeMillis()
                    // The event copies stay usable when the block runs later on the GL thread, and
                    // they are recycled there after dispatch.
                    val androidE1 = MotionEvent.obtain(e1)
                    val androidE2 = MotionEvent.obtain(e2)
                    val e = checkNotNull(currentGlEvent)
                    val eglE1 = TouchInputEvent(androidE1, t)
                    val eglE2 = TouchInputEvent(androidE2, t)
                    val event = ScrollEvent(e, eglE1, eglE2, distanceX, distanceY)
                    queueEvent {
                        onGlScroll.dispatch(event)
                        androidE1.recycle()
                        androidE2.recycle()
                    }
                    return true
                }
            }
    )
    private var scaleGestureDetector: ScaleGestureDetector = ScaleGestureDetector(
        context,
        object : ScaleGestureDetector.OnScaleGestureListener {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val e = checkNotNull(currentGlEvent)
                // The last argument tells the phases apart: 0 for an ongoing scale, 1 for begin
                // and 2 for end.
                val event = ScaleEvent(e, detector.focusX, detector.focusY, detector.scaleFactor, 0)
                queueEvent { onGlScale.dispatch(event) }
                return true
            }

            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                val e = checkNotNull(currentGlEvent)
                val event =
                    ScaleEvent(
                        e,
                        detector.focusX,
                        detector.focusY,
                        detector.scaleFactor,
                        1
                    )
                queueEvent { onGlScale.dispatch(event) }
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                val e = checkNotNull(currentGlEvent)
                val event = ScaleEvent(
                    e,
                    detector.focusX,
                    detector.focusY,
                    detector.scaleFactor,
                    2
                )
                queueEvent { onGlScale.dispatch(event) }
            }
        }
    )

    init {
        this.c = c
        // Samsung Galaxy Tab on API 19 gets no custom EGL context factory
        var isSamsungTab10 = false
        // indexOf == 0 makes this a prefix test, so on API 19 "Samsung Galaxy Tab 3" matches and
        // "My Samsung Galaxy Tab" does not.
        if (Build.VERSION.SDK_INT == 19 && Build.MODEL.indexOf("Samsung Galaxy Tab") == 0) {
            isSamsungTab10 = true
        }
        renderer = GlRenderer("app", this) { AndroidYoStage(it) }
        // Both branches request GLES 2; only the custom ContextFactory depends on the API level
        // and the device.
        if (Build.VERSION.SDK_INT > 18 && !isSamsungTab10) {
            setEGLContextClientVersion(2)
            setEGLContextFactory(ContextFactory())
        } else {
            setEGLContextClientVersion(2)
        }
        onPausedRender = object : EventListener<Any> {
            override fun onEvent(value: Any?) {
                // The condition is checked when the posted block runs. A resume that comes in
                // first clears isPaused, and the parent pause is then skipped; isSuperPause makes
                // sure it runs at most once per pause.
                Dispatcher.getInstance().post {
                    if (isPaused && !isSuperPause) {
                        isSuperPause = true
                        /* call parent */ super@YoGLSurfaceView.onPause()
                    }
                }
            }
        }
        renderer.pausedEvent.add2(onPausedRender)
        onGlSurfaceCreatedHandler = object : EventListener<Any> {
            override fun onEvent(value: Any?) {
                isSurfaceCreated = true
                doGlSurfaceCreated()
                onSurfaceCreated.dispatch(Event("created"))
            }
        }
        renderer.surfaceCreatedEvent.add2(onGlSurfaceCreatedHandler)
        // RGBA 8888 with stencil; "Impress Cube" also gets a 16-bit depth buffer
        try {
            // Arguments are red, green, blue, alpha, depth and stencil sizes; a failure is logged
            // and construction carries on.
            if (Build.MODEL == "Impress Cube") {
                super.setEGLConfigChooser(8, 8, 8, 8, 16, 1)
            } else super.setEGLConfigChooser(8, 8, 8, 8, 0, 1)
        } catch (e: Exception) {
            Log2.error(e)
        }
        setRenderer(renderer)
        renderMode = RENDERMODE_CONTINUOUSLY

        if (Log2.preserveEglContextOnPause) {
            setPreserveEGLContextOnPause(true)
        }
        // Quick scale is turned off unless the debug flag allows it, and the property is only set
        // from API 19 up.
        if (Build.VERSION.SDK_INT >= 19 && !DebugFlags.isQuickScaleAllowed) {
            scaleGestureDetector.isQuickScaleEnabled = false
        }
    }

    protected abstract fun doGlSurfaceCreated()

    protected open fun doTouchEvent(event: MotionEvent): Boolean {
        return true
    }

    protected open fun doDispose() {}

    fun dispose() {
        // The thread controller is shut down only if a surface was ever created. A
        // ThreadController is stopped, and any other controller is disposed.
        if (isSurfaceCreated) {
            val t = renderer.threadController
            if (t is ThreadController) t.stop(true) else t.dispose()
        }
        doDispose()
        renderer.pausedEvent.remove(onPausedRender)
        renderer.surfaceCreatedEvent.remove(onGlSurfaceCreatedHandler)
        renderer.dispose()
    }
    /**
     * The cast throws if the renderer's controller is not a ThreadController, whereas dispose
     * checks the type first.
     */
    val threadController: ThreadController
        get() {
            return renderer.threadController as ThreadController
        }

    fun onAppActivityResume() {
        Log2.log("AppGlSurface.onAppActivityResume()")
    }

    override fun onPause() {
        isPaused = true
        // When deferral is on, the parent pause is left to onPausedRender.
        if (Log2.deferSurfacePause) return
        super.onPause()
    }

    override fun onResume() {
        if (isPaused) isPaused = false
        // When deferral is on and no parent pause happened, for example pause then resume before
        // pausedEvent fires, the parent resume is skipped as well.
        if (Log2.deferSurfacePause && !isSuperPause) return
        super.onResume()
        isSuperPause = false
    }

    /**
     * The copy goes to the stage on the GL thread and is recycled there. The detectors and
     * doTouchEvent get the original event, and onGlTouch is dispatched right away on this thread
     * with a new wrapper. The result comes from doTouchEvent.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        AppContext.getInstance().getActivityMonitor().touch()
        val t = System.currentTimeMillis()
        val androidEvent = MotionEvent.obtain(e)
        val glEvent = TouchInputEvent(androidEvent, t)
        currentGlEvent = glEvent
        queueEvent {
            // The stage is checked for null here because the stage getter's non-null cast would
            // throw.
            if (renderer.stage == null) return@queueEvent
            stage.handleTouchEvent(glEvent, t)
            (glEvent.nativeEvent as MotionEvent).recycle()
        }
        simpleGestureDetector.onTouchEvent(e)
        scaleGestureDetector.onTouchEvent(e)
        val isHandled = doTouchEvent(e)
        onGlTouch.dispatch(TouchInputEvent(e, System.currentTimeMillis()))
        return isHandled
    }

    protected val stage: Stage
        get() = renderer.stage as Stage
}
