package events

import rs.lib.mp.event.Signal

/**
 * App-wide landscape events: screens that show landscapes listen here to hear of changes made
 * elsewhere.
 */
object LandscapeEvents {

    /**
     * Sent with the landscape item that has been deleted.
     */
    @JvmField
    val onDeleted = Signal<Any>()

    @JvmStatic
    fun onLandscapeDeleted(item: Any) {
        onDeleted.dispatch(item)
    }
}
