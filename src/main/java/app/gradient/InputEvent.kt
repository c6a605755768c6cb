package app.gradient

import rs.lib.mp.event.Event

/**
 * A key event of the host, delivered to the display tree.
 */
abstract class InputEvent(val action: Int, val keyCode: Int, val timestamp: Long) : Event("InputEvent") {
    /**
     * Meta key state of the event.
     */
    var modifiers = 0

    abstract fun getRepeatCount(): Int
}
