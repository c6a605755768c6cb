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

    val isPress: Boolean get() = type == PRESS || type == POINTER_DOWN

    /**
     * Any listener that captures or cancels the event ends further handling of it.
     */
    val isStopped: Boolean get() = isCaptured || isCancelled

    val isMove: Boolean get() = type == MOVE

    /**
     * The pointer went up (the end of a tap or drag).
     */
    val isRelease: Boolean get() = type == RELEASE

    /**
     * A further finger's down and up (POINTER_DOWN, POINTER_UP) are actions of their own, so both
     * checks have to list both kinds.
     */
    val isTouchEnd: Boolean get() = type == UP || type == CANCEL || type == POINTER_UP

    abstract fun getActionIndex(): Int

    abstract fun findPointerIndex(pointerId: Int): Int

    abstract fun getX(index: Int): Float

    abstract fun getPointerId(index: Int): Int

    abstract fun getY(index: Int): Float

    abstract fun getPointerCount(): Int

    companion object {
        const val MOVE = 2
        const val POINTER_UP = 6
        const val PRESS = 0
        const val UP = 1
        const val CANCEL = 3
        const val POINTER_DOWN = 5

        // Android's ACTION_UP
        const val RELEASE = 1
    }

}
