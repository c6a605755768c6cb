/*
 * Moves keyboard focus among registered UI controls in response to D-pad arrow presses. Controls
 * join or leave a list through registerFocusable. handleKeyEvent turns arrow key-downs into
 * moveFocus, which maps the focused control and each candidate to stage coordinates and picks the
 * nearest candidate in the pressed direction. setFocusedControl updates the focused field and
 * dispatches firstEvent, while secondEvent is dispatched when a left move finds no target.
 */
package rs.lib.gl.ui

import android.view.KeyEvent
import app.display.DisplayUtil
import app.host2.HostEvents
import app.host2.WidgetHost
import app.gradient.InputEvent
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.Rectangle
import kotlin.math.abs
import kotlin.math.min

class FocusManager(host: WidgetHost) : HostEvents(host), UiFocusManager {

    override var focused: UiControl? = null
        private set
    private val focusableControls = ArrayList<UiControl>()

    override fun reset() {
        focusableControls.clear()
    }

    override fun fireSecondEvent() {
        secondEvent.dispatch(null)
    }

    override fun setFocusedControl(v: UiControl?) {
        val focused = focused
        if (focused === v) return

        if (focused != null) {
            // The field is cleared before setFocused(false) runs, so any code reached from that
            // call reads no focused control.
            this.focused = null
            focused.setFocused(false)
        }

        this.focused = v
        firstEvent.dispatch(null)
    }

    /**
     * Puts the focus on the first registered control when no control has it yet, as the first
     * arrow press would.
     */
    fun activate() {
        // This does not dispatch firstEvent, because it sets the field directly, just as moveFocus
        // does when nothing is focused.
        if (focused != null || focusableControls.isEmpty()) return
        val f = focusableControls[0]
        this.focused = f
        f.setFocused(true)
    }

    override fun registerFocusable(control: UiControl, isRegister: Boolean) {
        if (isRegister) {
            // There is no duplicate check, so a control added twice stays registered after one
            // unregister, since ArrayList.remove drops only the first match.
            focusableControls.add(control)
        } else {
            focusableControls.remove(control)
        }
    }

    override fun handleKeyEvent(e: InputEvent): Boolean {
        val key = e.keyCode
        // Only the key-down of the four arrows is consumed. It returns true even when no control
        // lies in that direction.
        if (e.action == KeyEvent.ACTION_DOWN) {
            when (key) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    moveFocus(KeyEvent.KEYCODE_DPAD_UP);
                    return true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    moveFocus(KeyEvent.KEYCODE_DPAD_DOWN)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    moveFocus(KeyEvent.KEYCODE_DPAD_LEFT)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    moveFocus(KeyEvent.KEYCODE_DPAD_RIGHT)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Moves the focus as the left arrow key does.
     */
    fun focusPrevious() {
        moveFocus(KeyEvent.KEYCODE_DPAD_LEFT)
    }

    private fun moveFocus(key: Int) {
        if (focusableControls.size == 0) {
            return
        }
        val focused = focused
        if (focused == null) {
            // With nothing focused, any arrow focuses the first registered control, whatever the
            // direction.
            val f = focusableControls[0]
            this.focused = f
            f.setFocused(true)
            return
        }
        var dx = 0;
        var dy = 0;
        when (key) {
            KeyEvent.KEYCODE_DPAD_UP -> dy = -1
            KeyEvent.KEYCODE_DPAD_DOWN -> dy = 1
            KeyEvent.KEYCODE_DPAD_LEFT -> dx = -1
            KeyEvent.KEYCODE_DPAD_RIGHT -> dx = 1
        }
        var r = Rectangle();
        r.setRect(0f, 0f, focused.getWidth(), focused.getHeight())
        focused.rectLocalToGlobal(r, r)
        val t = Rectangle();
        var closest: UiControl? = null
        var closestDist = Long.MAX_VALUE.toFloat()
        val size = focusableControls.size
        for (i in 0 until size) {
            val h = focusableControls[i]
            if (!h.isVisible()) continue
            if (DisplayUtil.isDescendant(h, focused)) continue
            t.setRect(0f, 0f, h.getWidth(), h.getHeight())
            h.rectLocalToGlobal(t, t)
            // The distance is the gap between facing edges. For example, pressing right with the
            // focused control spanning x 100 to 200 and a candidate starting at x 250 gives 250 -
            // 200 = 50. A candidate that fails the direction test gets the sentinel value.
            val dist = if (dx == 1 && t.left > r.left && t.bottom > r.top) t.left - r.right
            else if (dx == -1 && t.right < r.right) r.left - t.right
            else if (dy == 1 && t.top > r.top) t.top - r.bottom
            else if (dy == -1 && t.bottom < r.bottom) r.top - t.bottom
            else Long.MAX_VALUE.toFloat();
            // The comparison is strict, so a candidate holding the sentinel never becomes closest,
            // and on equal distances the earlier registered control wins.
            if (dist < closestDist) {
                closestDist = dist
                closest = h
            }
        }
        if (closest == null) {
            // Only a left move with no target fires secondEvent.
            if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                fireSecondEvent()
            }
            return
        }
        // Unlike the no-focus case, this neither assigns focused nor dispatches firstEvent; it
        // only calls setFocused(true) on the chosen control.
        closest.setFocused(true)
    }
}

/**
 * Maps a rectangle in the control's coordinates to stage coordinates, as the bounds of its two
 * mapped corners.
 */
private fun UiControl.rectLocalToGlobal(r: Rectangle, out: Rectangle) {
    val p1 = localToGlobal(Matrix2(r.left, r.top))
    val p2 = localToGlobal(Matrix2(r.left + r.width, r.top + r.height))
    // All of r is read before out is written, so callers may pass one Rectangle for both. min and
    // abs keep the size non-negative when the transform flips an axis.
    out.setRect(min(p1.x, p2.x), min(p1.y, p2.y), abs(p2.x - p1.x), abs(p2.y - p1.y))
}
