package app.gradient

import android.view.MotionEvent
import rs.lib.mp.pixi.PixiEvent

/**
 * The PixiEvent pointer getters are mapped onto MotionEvent pointer queries; the cast relies on
 * nativeEvent always holding the MotionEvent set in init.
 */
class TouchInputEvent(nativeEvent: MotionEvent, time: Long) : PixiEvent(nativeEvent.actionMasked, nativeEvent.x, nativeEvent.y, time) {
    init {
        this.nativeEvent = nativeEvent
    }

    /**
     * Index of the pointer that caused a pointer down or up action.
     */
    override fun getActionIndex(): Int {
        return (nativeEvent as MotionEvent).actionIndex
    }

    override fun getPointerCount(): Int {
        return (nativeEvent as MotionEvent).pointerCount
    }

    override fun getPointerId(i: Int): Int {
        return (nativeEvent as MotionEvent).getPointerId(i)
    }

    /**
     * Here i is a pointer id; the result is its current index, or -1 if that id is absent.
     */
    override fun findPointerIndex(i: Int): Int {
        return (nativeEvent as MotionEvent).findPointerIndex(i)
    }

    override fun getX(i: Int): Float {
        return (nativeEvent as MotionEvent).getX(i)
    }

    override fun getY(i: Int): Float {
        return (nativeEvent as MotionEvent).getY(i)
    }
}
