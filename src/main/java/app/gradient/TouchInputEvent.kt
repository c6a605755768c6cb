package app.gradient

import android.view.MotionEvent
import rs.lib.mp.pixi.PixiEvent

/**
 * The generic PixiEvent getters are mapped onto MotionEvent pointer queries; the cast relies on
 * nativeEvent always holding the MotionEvent set in init.
 */
class TouchInputEvent(nativeEvent: MotionEvent, time: Long) : PixiEvent(nativeEvent.actionMasked, nativeEvent.x, nativeEvent.y, time) {
    init {
        this.nativeEvent = nativeEvent
    }

    /**
     * Index of the pointer that caused a pointer down or up action.
     */
    override fun getDelta(): Int {
        return (nativeEvent as MotionEvent).actionIndex
    }

    override fun getCount(): Int {
        return (nativeEvent as MotionEvent).pointerCount
    }

    override fun getIntAttr(i: Int): Int {
        return (nativeEvent as MotionEvent).getPointerId(i)
    }

    /**
     * Here i is a pointer id; the result is its current index, or -1 if that id is absent.
     */
    override fun getIntArg(i: Int): Int {
        return (nativeEvent as MotionEvent).findPointerIndex(i)
    }

    override fun getFloatArg(i: Int): Float {
        return (nativeEvent as MotionEvent).getX(i)
    }

    override fun getFloatAttr(i: Int): Float {
        return (nativeEvent as MotionEvent).getY(i)
    }
}
