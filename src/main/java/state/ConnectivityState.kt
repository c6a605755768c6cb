package state

import core.AppContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher

/**
 * Network connection state; onChange fires when [update] finds it changed.
 */
object ConnectivityState {
    @JvmField
    val onChange = EventDispatcher<Any>()

    private var lastConnected: Boolean? = null

    @JvmStatic
    fun isConnected(): Boolean {
        val connected = try {
            AppContext.getInstance().isConnected()
        } catch (e: RuntimeException) {
            // Without an app context (plain unit runs) the network is taken as there.
            true
        }
        if (lastConnected == null) lastConnected = connected
        return connected
    }

    /**
     * Reads the state again (called on system connectivity broadcasts) and tells listeners when
     * it changed.
     */
    @JvmStatic
    fun update() {
        val before = lastConnected
        val now = isConnected()
        lastConnected = now
        if (before != null && before != now) {
            onChange.dispatch(Event(Event.CHANGE))
        }
    }
}
