package app.banner

import rs.lib.mp.event.Signal
import android.view.View
import yo.location.ui.mp.search.view.LocationItem

/**
 * Signals that item views dispatch to; listeners subscribe to the public fields.
 */
class ItemCallback {
    @JvmField
    val pressQueue: Signal<ItemPressEvent?> = Signal<ItemPressEvent?>()
    @JvmField
    val longPressQueue: Signal<ItemFlags?> = Signal<ItemFlags?>()
    @JvmField
    val iconClickQueue: Signal<ItemFlags?> = Signal<ItemFlags?>()
    @JvmField
    val infoClickQueue: Signal<ItemFlags?> = Signal<ItemFlags?>()

    /**
     * Removes every listener from all four signals, so later dispatches reach no one.
     */
    /** A row was tapped (see postInfoClick). */
    val itemTapped: Signal<ItemFlags?>
        get() = iconClickQueue

    /** A row's menu button was pressed; the event holds the anchor view (see postPress). */
    val menuRequested: Signal<ItemPressEvent?>
        get() = pressQueue

    /** A row's action button was pressed (see postLongPress). */
    val itemSelected: Signal<ItemFlags?>
        get() = infoClickQueue

    /** A row's icon was clicked (see postIconClick). */
    val removeRequested: Signal<ItemFlags?>
        get() = longPressQueue

    fun clearAll() {
        longPressQueue.removeAll()
        iconClickQueue.removeAll()
        pressQueue.removeAll()
        infoClickQueue.removeAll()
    }

    fun postLongPress(item: LocationItem) {
        infoClickQueue.dispatch(item)
    }

    fun postIconClick(item: LocationItem) {
        longPressQueue.dispatch(item)
    }

    fun postInfoClick(item: LocationItem) {
        iconClickQueue.dispatch(item)
    }

    /**
     * Wraps the view with the item so listeners can position UI against the pressed view.
     */
    fun postPress(view: View, item: LocationItem) {
        pressQueue.dispatch(ItemPressEvent(view, item))
    }
}
