/*
 * Turns touch, scroll and pinch input on a landscape stage into actions: a one-finger horizontal
 * drag scrubs the moment's time, a downward drag raises vertical swipe signals, multi-pointer
 * scroll pans and pinch zooms the landscape view, and a quick second tap jumps to live time.
 * start() must run before any input arrives, since it creates the inertia tracker and detouch
 * timer and then subscribes the listeners; dispose() unsubscribes them. Stage motion events are
 * routed by type to the onAction handlers, which share flags such as isPressed, the drag flags and
 * isStageMissed. The detouch timer is restarted on each press, and whether it is still running
 * tells a single tap from a double tap. When panning or zooming ends, the view's transform is
 * written back to the landscape info on the main dispatcher.
 */
package yo.lib.gl.stage

import android.annotation.SuppressLint
import android.view.ViewConfiguration
import app.config2.DebugFlags
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.config2.Log2
import app.device.DeviceInfo
import app.display.DisplayUtil
import app.i18n.Localization
import core.Logger
import app.moment.MomentController
import render.GlRenderer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.ScaleChangeEvent
import rs.lib.mp.pixi.ScrollEvent
import rs.lib.mp.pixi.Stage
import rs.lib.mp.event.Signal
import app.datetime.PeriodicTimer
import app.ui.model.DragInertiaTracker
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.mp.gl.landscape.model.LandscapeTransform

class LandscapeHostTouchController(private val landscapeHost: LandscapeHost) {
    /**
     * Created in start(); dispose() and the touch handlers use it, so calling them before start()
     * throws for an uninitialized lateinit property.
     */
    private lateinit var inertiaScrollHelper: DragInertiaTracker
    /**
     * Created in start() with the platform double-tap timeout; if it is still running when a press
     * arrives, that press counts as a double touch.
     */
    private lateinit var detouchTimer: PeriodicTimer
    val stage: Stage = checkNotNull(landscapeHost.context.stage)
    /**
     * Assumes the renderer is a GlRenderer whose surface view is a YoGLSurfaceView; otherwise
     * construction fails with a ClassCastException.
     */
    val glView: YoGLSurfaceView = (landscapeHost.context.renderer as GlRenderer).glSurfaceView as YoGLSurfaceView
    /**
     * Pointer position of the current drag, or null when nothing is pressed or the press hit a
     * display object outside the host. During a horizontal drag its x is updated on each move so
     * that deltas are measured from the previous position.
     */
    var dragTouchPoint: Matrix2? = null

    private var isPressed = false
    var isVerticalDragged = false
    private var isHorizontalDragged = false
    private var isPanning = false
    private var isZooming = false
    private var isDoubleTouch = false
    private var activePointerId = 0
    private var isOneFingerDragging = false
    private var isDisposed = false
    private var isMainStarted = false
    /**
     * True while panning or zooming; changed only by updateLandscapeTransforming.
     */
    var isLandscapeTransforming = false
    /**
     * Set when a press arrives during a double touch or a drag; the next detouch tick clears it
     * and skips the single-detouch signal.
     */
    private var isTooManyTouches = false
    /**
     * Set when the press landed on a display object outside the host; most handlers then return
     * early until the next press.
     */
    private var isStageMissed = false
    private var touchedDob: DisplayObject? = null

    @JvmField
    var onHorizontalSwipeStart = Signal<Any?>()
    @JvmField
    var onHorizontalSwipeEnd = Signal<Any?>()
    @JvmField
    var onVerticalSwipeStart = Signal<Any?>()
    @JvmField
    var onVerticalSwipeProgress = Signal<PixiEvent>()
    @JvmField
    var onVerticalSwipeEnd = Signal<Any?>()
    @JvmField
    var onLandscapeTransformingChange = EventDispatcher<Any?>()

    @JvmField
    var onSingleDetouch = Signal<Event>()
    @JvmField
    var onDoubleTouch: EventDispatcher<Event> = EventDispatcher<Event>()

    /**
     * Drops events that are already consumed. Reading the type is guarded: an
     * IllegalArgumentException is reported with the event text and the event is dropped, and types
     * not listed are ignored.
     */
    private val onStageMotion = object : EventListener<PixiEvent> {
        override fun onEvent(event: PixiEvent?) {
            if (isDisposed) return
            checkNotNull(event)
            if (event.consumed) return
            val action: Int
            try {
                action = event.type
            } catch (e: IllegalArgumentException) {
                ErrorReporter.putExtra("e", event.toString())
                ErrorReporter.report(e)
                return
            }
            when (action) {
                PixiEvent.PRESS -> onActionDown(event)
                PixiEvent.UP -> onActionUp()
                PixiEvent.MOVE -> onActionMove(event)
                PixiEvent.POINTER_DOWN -> onActionPointerDown(event)
                PixiEvent.POINTER_UP -> onActionPointerUp(event)
                PixiEvent.CANCEL -> onActionCancel()
            }
        }
    }
    /**
     * Each inertia step feeds its speed into onHorizontalStep, so time keeps moving after a
     * horizontal drag is released.
     */
    private val onInertiaScrollStep: EventListener<DragInertiaTracker.InertiaEvent> =
        object : EventListener<DragInertiaTracker.InertiaEvent> {
            override fun onEvent(event: DragInertiaTracker.InertiaEvent?) {
                event as DragInertiaTracker.InertiaEvent
                onHorizontalStep(event.speed)
            }
        }
    /**
     * Ignores scrolls aimed at other stages. A scroll with more than one pointer starts panning;
     * panning is skipped while a swipe is active, and a pending drag point is cancelled first so
     * the same gesture does not also scrub time. Deltas are negated before being passed to
     * shiftPan.
     */
    private val onGlScroll = object : EventListener<ScrollEvent> {
        override fun onEvent(event: ScrollEvent?) {
            if ((event as ScrollEvent).getTarget().stage != stage) return
            if (isDisposed) return
            if (event.getMotion().getPointerCount() > 1 && !isPanning) {
                setPanning(true)
            }
            if (!isPanning) return
            if (isVerticalDragged || isHorizontalDragged) {
                return
            }
            if (!isPanning) setPanning(true)
            if (dragTouchPoint != null) cancelDrag()
            glPan(-event.getDeltaX(), -event.getDeltaY())
        }
    }
    /**
     * Phase 1 turns zooming on and phase 2 turns it off; other phases leave the flag as it is.
     * While a swipe is active the zoom is not applied. The view height, not the event's focus y,
     * is passed as the y coordinate.
     */
    private val onGlScale = object : EventListener<ScaleChangeEvent> {
        override fun onEvent(event: ScaleChangeEvent?) {
            if (isDisposed) return
            if ((event as ScaleChangeEvent).getTarget().stage != stage) return
            when (event.getPhase()) {
                1 -> setZooming(true)
                2 -> setZooming(false)
            }
            if (isVerticalDragged || isHorizontalDragged) {
                return
            }
            if (dragTouchPoint != null) cancelDrag()
            val scale = computeZoomScaleFactor(event.getScale())
            glZoom(scale, event.getFocusX(), glView.height.toFloat())
        }
    }

    /**
     * Runs when the double-tap timeout passes. If the too-many-touches flag is set it is only
     * cleared; otherwise the single-detouch signal is sent, but only if the finger is already up.
     */
    private val onDetouchTime = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            if (isTooManyTouches) {
                isTooManyTouches = false
                return
            }
            if (!isPressed) handleSingleDetouch()
        }

    }

    /**
     * Clears drag state without sending any swipe-end signal; used when a scroll or scale gesture
     * takes over.
     */
    private fun cancelDrag() {
        dragTouchPoint = null
        isPressed = false
        isVerticalDragged = false
        isHorizontalDragged = false
    }

    /**
     * Clamps each event's scale to [0.9, 1.1]: 1.3 becomes 1.1, 0.5 becomes 0.9, and 1.05 is
     * unchanged.
     */
    private fun computeZoomScaleFactor(scale: Float): Float {
        var scale = scale
        if (scale < 0.9f) {
            scale = 0.9f
        } else if (scale > 1.1f) {
            scale = 1.1f
        }
        return scale
    }

    /**
     * Does nothing until the view has a default transform.
     */
    private fun glPan(dx: Float, dy: Float) {
        val view = checkNotNull(landscapeHost.landscape).view
        if (view.defaultTransform == null) return
        view.shiftPan(dx, dy)
    }

    private fun glZoom(scale: Float, x: Float, y: Float) {
        val view = checkNotNull(landscapeHost.landscape).view
        if (view.defaultTransform == null) return
        // Zoom is multiplicative: a zoom of 2.0 with scale 1.1 becomes 2.2.
        view.setZoom(view.zoom * scale, x, y)
    }

    /**
     * Listeners can consume the event to prevent the default jump to live time; nothing happens if
     * the press missed the stage.
     */
    private fun handleDoubleTouch() {
        if (isStageMissed) return
        val e = Event()
        onDoubleTouch.dispatch(e)
        if (e.consumed) return
        landscapeHost.context.momentModel.momentController.skipToLive()
    }

    private fun handleSingleDetouch() {
        val e = Event()
        onSingleDetouch.dispatch(e)
    }

    /**
     * isDisposed is set first so that listener calls still pending return early; requires start()
     * to have run.
     */
    fun dispose() {
        isDisposed = true
        inertiaScrollHelper.events.remove(onInertiaScrollStep)
        inertiaScrollHelper.start()
        glView.onGlScroll.remove(onGlScroll)
        glView.onGlScale.remove(onGlScale)
        stage.onMotion.remove(onStageMotion)
        detouchTimer.stop()
        Dispatcher.getMain().submit {
            mainDispose()
        }
    }

    private fun mainDispose() {
    }

    /**
     * The tracker and timer are created before the listeners are added, so no handler can see them
     * uninitialized. mainStart is posted, so it runs later on the main dispatcher and does nothing
     * if dispose came first.
     */
    fun start() {
        inertiaScrollHelper = DragInertiaTracker()
        inertiaScrollHelper.events.add(onInertiaScrollStep)

        detouchTimer = PeriodicTimer(
            ViewConfiguration.getDoubleTapTimeout().toLong(),
            1
        )
        detouchTimer.tick.add(onDetouchTime)

        stage.onMotion.add(onStageMotion)
        glView.onGlScroll.add(onGlScroll)
        glView.onGlScale.add(onGlScale)
        Dispatcher.getMain().post {
            mainStart()
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun mainStart() {
        if (isDisposed) return
        isMainStarted = true
    }

    private fun onActionCancel() {
        if (isStageMissed) return;
        inertiaScrollHelper.onRelease()
    }

    private fun onActionDown(e: PixiEvent) {
        isPressed = true
        isStageMissed = false

        val i: Int = e.type
        val x = e.getX(i)
        val y = e.getY(i)
        // The first pointer becomes the tracked pointer for moves and pointer-up handling.
        activePointerId = e.getPointerId(0)

        dragTouchPoint = Matrix2(x, y)

        // A new press halts any fling left from the previous drag.
        inertiaScrollHelper.stopFling()

        // A press while the timer still runs and no drag is active is a double touch; a press
        // during a double touch or a drag is counted as too many touches instead.
        if (!isDoubleTouch && !isHorizontalDragged && !isVerticalDragged) {
            isDoubleTouch = detouchTimer.isRunning()
        } else {
            // too many touches, ignore
            isTooManyTouches = true
            isDoubleTouch = false
        }
        inertiaScrollHelper.onDragStart(e)

        if (isDoubleTouch) {
            stop()
        }

        // Restarting on every press means the detouch tick comes one timeout after the latest
        // press.
        detouchTimer.reset()
        detouchTimer.start()

        // Hit-tests the press so that display objects outside the host, such as buttons, keep the
        // touch.
        touchedDob = stage.interactionManager.findTargetAt(x, y)
        if (touchedDob !== null && !DisplayUtil.isDescendant(landscapeHost, touchedDob!!)) {
            // If touchedDob is not descendant of this [LandscapeHost], do not handle touch.
            // Thus touched [DisplayObject] like a button can handle the event.
            dragTouchPoint = null
            isStageMissed = true
            return
        }

        dragTouchPoint = Matrix2(x, y)
    }

    /**
     * Only a single pointer with id 0 drives the one-finger drag; multi-pointer gestures reach
     * this controller through the scroll and scale listeners.
     */
    private fun onActionMove(e: PixiEvent) {
        if (isStageMissed) return
        if (isDoubleTouch) return

        val index = e.findPointerIndex(activePointerId)
        if (index == -1) return
        // Guards against an index outside the event's pointers before reading coordinates.
        if (index >= e.getPointerCount()) {
            Logger.warning("unexpected pointer index, index=" + index + ", pointerCount=" + e.getPointerCount() + ", activePointerId=" + activePointerId);
            return
        }

        var x: Float
        var y: Float
        try {
            x = e.getX(index)
            y = e.getY(index)
        }
        catch (exception: java.lang.Exception) {
            // Debug builds crash with the stack trace; release builds drop this move.
            if (DebugFlags.isDebug) {
                throw RuntimeException(("\n    2, unexpected pointer index, index=" + index + ", pointerCount=" + e.getPointerCount() + ", e2...\n    " + Log2.getStackTrace(exception) + "\n    ").trimIndent())
            } else {
                return
            }
        }
        isOneFingerDragging = e.getPointerCount() == 1 && e.getPointerId(0) == 0
        if (isOneFingerDragging) {
            onOneFingerMove(e, x, y)
            return
        }
    }

    private fun onActionPointerDown(e: PixiEvent) {
    }

    /**
     * When the tracked pointer lifts, tracking moves to another pointer (index 1 if index 0
     * lifted, else index 0), and the drag point jumps to that pointer's position so the next delta
     * starts from it.
     */
    private fun onActionPointerUp(e: PixiEvent) {
        if (isStageMissed) return
        val upIndex = e.getActionIndex()
        val touchPoint = dragTouchPoint ?: return
        val upPointerId = e.getPointerId(upIndex)
        if (activePointerId != upPointerId) return
        if (e.getPointerCount() == 0) {
            return
        }
        val newIndex = if (upIndex == 0) 1 else 0
        touchPoint.x = e.getX(newIndex)
        touchPoint.y = e.getY(newIndex)
        activePointerId = e.getPointerId(newIndex)
    }

    /**
     * Flags are copied into locals before being reset, so the swipe-end signals can still be
     * chosen after the state is cleared. Releasing a horizontal drag starts a fling.
     */
    private fun onActionUp() {
        if (isStageMissed) return
        inertiaScrollHelper.onCancel()
        if (isPanning) {
            setPanning(false)
        }
        isPressed = false
        dragTouchPoint = null
        val isHorizontalDragged = isHorizontalDragged
        if (isHorizontalDragged) {
            inertiaScrollHelper.startFling()
            this.isHorizontalDragged = false
        }
        val isVerticalDragged = isVerticalDragged
        if (isVerticalDragged) {
            this.isVerticalDragged = false
        }
        // A double touch counts only if this release comes before the timer, restarted at the
        // second press, has elapsed.
        if (isDoubleTouch) {
            if (detouchTimer.isRunning()) {
                detouchTimer.stop()
                handleDoubleTouch()
            }

            isDoubleTouch = false
        }

        dragTouchPoint = null
        if (isHorizontalDragged) {
            onHorizontalSwipeEnd.dispatch(null)
        }
        if (isVerticalDragged) {
            this.isVerticalDragged = false
            onVerticalSwipeEnd.dispatch(null)
        }
    }

    /**
     * In right-to-left locales the delta sign is flipped, so the same physical drag moves time the
     * other way. runPending then runs the stage thread's queued work.
     */
    private fun onHorizontalStep(deltaX: Float) {
        if (isStageMissed) return
        var dx = deltaX
        if (Localization.isRtl) {
            dx *= -1
        }
        stepTime(dx)

        stage.threadController.runPending()
    }

    /**
     * The drag direction is decided once per gesture. It is horizontal if the event was captured,
     * and vertical if the finger moved down more than the touch slop from the press point (upward
     * moves do not count). Either one stops the detouch timer so the release does not count as a
     * tap.
     */
    private fun onOneFingerMove(e: PixiEvent, x: Float, y: Float) {
        var dragTouchPoint = dragTouchPoint
        var isHorizontalDragStarted = false
        var isVerticalDragStarted = false
        if (dragTouchPoint != null) {
            if (!isHorizontalDragged && !isVerticalDragged) {
                val touchSlopScaled = DeviceInfo.touchSlop
                isHorizontalDragged = e.isCaptured
                isVerticalDragged = (y - dragTouchPoint.y) > touchSlopScaled
                if (isHorizontalDragged || isVerticalDragged) {
                    detouchTimer.stop()
                    isHorizontalDragStarted = isHorizontalDragged
                    isVerticalDragStarted = isVerticalDragged
                }
            }
        }

        if (isHorizontalDragged) {
            // The old x is read before also() stores the new x; with a previous x of 100 and a new
            // x of 112, dx is 12.
            val dx = x - checkNotNull(dragTouchPoint).x.also {
                dragTouchPoint.x = x
            }
            onHorizontalStep(dx)
            inertiaScrollHelper.onDragMove(e)
        }

        // Start signals are sent on the same move that decided the direction, after the first step
        // has been applied.
        if (dragTouchPoint == null) return
        if (isHorizontalDragStarted) {
            onHorizontalSwipeStart.dispatch(null)
        }
        if (isVerticalDragStarted) {
            onVerticalSwipeStart.dispatch(null)
        }
        if (isVerticalDragged) {
            onVerticalSwipeProgress.dispatch(e)
        }
    }

    /**
     * Only real changes reach updateLandscapeTransforming.
     */
    private fun setPanning(value: Boolean) {
        if (isPanning == value) return
        isPanning = value
        updateLandscapeTransforming()
    }

    private fun setZooming(value: Boolean) {
        if (isZooming == value) return
        isZooming = value
        updateLandscapeTransforming()
    }

    /**
     * Maps pixels to milliseconds as dx / densityDpi * 18,000,000, so one inch of drag is five
     * hours. Example: with densityDpi 480 and dx 48, the result is 0.1 * 18,000,000 = 1,800,000
     * ms, or 30 minutes.
     */
    private fun stepTime(dx: Float) {
        val controller: MomentController = landscapeHost.context.momentModel.momentController
        val delta: Long = (dx / DeviceInfo.densityDpi * (3600000L * 5.0f).toLong()).toLong()
        controller.applyTime(controller.moment.localTimeMs + delta)
    }

    /**
     * Sends the change signal on each change, except when transforming ends and the view has no
     * default transform. In that case it returns before sending it.
     */
    private fun updateLandscapeTransforming() {
        val isTransforming = isPanning || isZooming
        if (isLandscapeTransforming == isTransforming) return
        isLandscapeTransforming = isTransforming
        if (!isTransforming) {
            val orientation = stage.orientation
            val landscape = checkNotNull(landscapeHost.landscape)
            val view = landscape.view
            if (view.defaultTransform == null) return
            val landscapeInfo: LandscapeInfo = checkNotNull(landscape.info)
            val mainInfo: LandscapeInfo = landscapeInfo.mainInfo

            // On the main dispatcher, the view transform is copied into the orientation entry of
            // the main info, which is created if absent. The info and collection are then
            // invalidated and applied. The orientation and info are captured before posting.
            Dispatcher.getMain().post {
                val orientationInfo: LandscapeInfo.OrientationInfo = mainInfo.getOrientationInfo(orientation)
                var transform = orientationInfo.transform
                if (transform == null) {
                    transform = LandscapeTransform()
                    orientationInfo.transform = transform
                }
                val viewTransform = view.transform
                if (viewTransform != null) {
                    transform!!.assign(viewTransform)
                }
                mainInfo.invalidateAll()
                mainInfo.apply()
                LandscapeInfoCollection.apply()
            }
        }
        onLandscapeTransformingChange.dispatch(null)
    }

    /**
     * Halts any running fling; a press that becomes a double touch also calls it.
     */
    fun stop() {
        inertiaScrollHelper.stopFling()
    }
}
