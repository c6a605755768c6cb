/*
 * Wraps an Android KeyEvent as an InputEvent, forwarding its repeat count.
 */
package app.gradient

import android.view.KeyEvent

class KeyInputEvent(private val nativeEvent: KeyEvent, time: Long): InputEvent(nativeEvent.action, nativeEvent.keyCode, time) {

    override fun getRepeatCount(): Int = nativeEvent.repeatCount
}
