package app.host2

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher

/**
 * Event dispatchers owned by a [WidgetHost].
 */
open class HostEvents(myHost: WidgetHost) {
    val firstEvent = EventDispatcher<Event>()
    val secondEvent = EventDispatcher<Event>()

    /**
     * Dispatches with a null payload, so listeners must not rely on event data.
     */
    open fun fireSecondEvent() {
        secondEvent.dispatch(null)
    }

    open fun reset() {
    }

    /**
     * The host is gone: both dispatchers drop their listeners.
     */
    open fun dispose() {
        reset()
        firstEvent.removeAll()
        secondEvent.removeAll()
    }
}
