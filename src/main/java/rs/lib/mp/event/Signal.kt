package rs.lib.mp.event

/**
 * A named source of events of type T; listeners are added and removed as on EventDispatcher
 * and are called in the order they were added.
 */
open class Signal<T> @JvmOverloads constructor(checkThread: Boolean = false) : EventDispatcher<T>(checkThread) {
    /** True when the listener is registered. */
    fun has(listener: EventListener<in T>): Boolean = contains2(listener)
}
