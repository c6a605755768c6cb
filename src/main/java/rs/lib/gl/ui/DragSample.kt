package rs.lib.gl.ui

import rs.lib.mp.pixi.Point

/**
 * One pointer position during a drag: when it was taken, where, and the move and time since the
 * previous sample (both 0 for the first one).
 */
class DragSample(@JvmField val time: Long, @JvmField val point: Point) {
    @JvmField var delta = 0f
    @JvmField var dt = 0L
}
