package rs.lib.gl.ui

import rs.lib.mp.event.Event

/**
 * An event about a control (its resize or visibility change), carrying the control.
 */
class UiControlEvent(@JvmField val control: UiControl) : Event()
