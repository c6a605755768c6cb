package rs.lib.gl.ui

import app.gradient.InputEvent

/**
 * What controls and the stage need from a stage's focus manager: the focused control, the
 * focusable controls that arrow keys move between, and key handling.
 */
interface UiFocusManager {
    val focused: UiControl?

    fun setFocusedControl(v: UiControl?)

    fun registerFocusable(control: UiControl, isRegister: Boolean)

    /**
     * Returns true when the key moved the focus and is consumed.
     */
    fun handleKeyEvent(e: InputEvent): Boolean
}
