package a5

import rs.lib.mp.event.ObservableValue

/**
 * A value whose listeners hear every change (set with an equal value is not a change).
 */
class StateValue<T>(initial: T) : ObservableValue<T>(initial) {

    fun get(): T = value

    override fun setValue(value: T) {
        if (value == getValue()) return
        super.setValue(value)
    }
}
