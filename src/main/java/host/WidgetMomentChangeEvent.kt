package host

import rs.lib.mp.event.Event
import rs.lib.mp.time.Moment

/**
 * A widget showed another moment (time) of a location; listeners (the live wallpaper) follow it.
 */
class WidgetMomentChangeEvent(
    @JvmField val locationId: String,
    @JvmField val moment: Moment
) : Event("widgetMomentChange")
