/*
 * Watches every touch on its way to the child views and reports a tap that began on a tile by
 * dispatching the up event on clickSignal. A down event asks tileHitTester whether it hit a tile;
 * if so the down point is kept, a move past the scaled touch slop cancels the candidate, and an up
 * while it is still a candidate fires the signal. Listeners are dropped on detach.
 */
package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import rs.lib.mp.event.Signal
import app.log.DebugLog
import rs.lib.mp.pixi.Point
import kotlin.math.abs

class MapTouchInterceptView(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {
    /**
     * Down position of the current candidate tap, stored only when the hit tester accepted the
     * down event and cleared when the tap is cancelled.
     */
    private var touchDownPoint: Point? = null
    /**
     * Platform scaled touch slop in pixels, read once at construction.
     */
    private var touchSlop = 0
    /**
     * True from an accepted down event until a move past the slop resets it.
     */
    private var intercepting = false
    @JvmField
    var clickSignal = Signal<MotionEvent>()
    @JvmField
    var tileHitTester: ((MotionEvent) -> Boolean)? = null

    init {
        initTouchSlop()
    }

    private fun initTouchSlop() {
        val viewConfiguration = ViewConfiguration.get(context)
        touchSlop = viewConfiguration.scaledTouchSlop
    }

    private fun resetInterception() {
        DebugLog.logVerbose(TAG, "resetInterceptionStatus")
        intercepting = false
        touchDownPoint = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clears every subscriber once the view leaves the window.
        clickSignal.removeAll()
    }

    // Only watches the touches to report tile clicks; never takes them from the children.
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_UP -> {
                if (!intercepting) {
                    return false
                }
                DebugLog.logVerbose(TAG, "onTouch: tile click performed")
                clickSignal.dispatch(event)
            }
            MotionEvent.ACTION_MOVE -> {
                if (!intercepting) {
                    return false
                }
                // intercepting only becomes true in the same step that stores the point, and
                // resetInterception clears both, so the point is present here.
                val touchDownPoint = checkNotNull(touchDownPoint)
                val dx = abs(event.x - touchDownPoint.x)
                val dy = abs(event.y - touchDownPoint.y)
                // Both axes must stay under the slop: with a slop of 24 px, moving 10 px in x and
                // 30 px in y cancels the tap.
                if (dx < touchSlop && dy < touchSlop) {
                    return false
                }
                DebugLog.logVerbose(TAG, "onTouch: tile touch cancel")
                resetInterception()
            }
            MotionEvent.ACTION_DOWN -> {
                val hitTester = tileHitTester
                // With no hit tester the down event returns at once without touching the current
                // state.
                intercepting = hitTester?.let { it(event) } ?: return false
                if (intercepting) {
                    touchDownPoint = Point(event.x, event.y)
                    DebugLog.logVerbose(TAG, "onInterceptTouchEvent: tile hit")
                }
            }
        }
        return false
    }

    companion object {
        private const val TAG = "YoRadar::MapTouchInterceptView"
    }
}
