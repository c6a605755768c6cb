package app.banner

import android.view.View
import rs.lib.mp.event.Event

/**
 * Carries the pressed view and its item under the event type "press".
 */
class ItemPressEvent(@JvmField val view: View, @JvmField val item: ItemFlags) : Event("press") {
    /** The pressed view, where a popup for the item is anchored. */
    val anchor: View
        get() = view
}
