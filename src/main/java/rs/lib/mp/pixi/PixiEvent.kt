package rs.lib.mp.pixi

import rs.lib.mp.event.Event

abstract class PixiEvent(
    val type: Int,
    val localX: Float,
    val localY: Float,
    timestamp: Long
) : Event("RsEvent") {
    lateinit var nativeEvent: Any
    var isCaptured = false
    var isCancelled = false
    @JvmField
    var target: DisplayObject? = null

    @JvmField
    var bubbles = false
    fun dispatchTo(matrix: Matrix2) {
        // no-op
    }

    val isPress: Boolean get() = type == PRESS || type == RIGHT_PRESS

    /**
     * Any listener that captures or cancels the event ends further handling of it.
     */
    val isStopped: Boolean get() = isCaptured || isCancelled

    val isDoubleClick: Boolean get() = type == DOUBLE_CLICK

    /**
     * The pointer went up (the end of a tap or drag).
     */
    val isRelease: Boolean get() = type == RELEASE

    /**
     * Right press and right drag are counted separately from press and drag, so both checks have
     * to list both kinds.
     */
    val isMove: Boolean get() = type == MOVE || type == DRAG || type == RIGHT_DRAG

    abstract fun getActionIndex(): Int

    abstract fun findPointerIndex(pointerId: Int): Int

    abstract fun getX(index: Int): Float

    abstract fun getPointerId(index: Int): Int

    abstract fun getY(index: Int): Float

    abstract fun getPointerCount(): Int

    companion object {
        const val DOUBLE_CLICK = 2
        const val RIGHT_DRAG = 6
        const val PRESS = 0
        const val MOVE = 1
        const val DRAG = 3
        const val RIGHT_PRESS = 5

        // Android's ACTION_UP
        const val RELEASE = 1
    }

}
