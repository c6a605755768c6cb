package app.bolt

import rs.lib.mp.event.Event

/**
 * Event of the thunder model about one bolt: its start, flash start, flash end and finish.
 */
open class ThunderboltEvent(name: String, private val thunderbolt: Bolt) : Event(name) {
    fun getBolt(): Bolt = thunderbolt
}
