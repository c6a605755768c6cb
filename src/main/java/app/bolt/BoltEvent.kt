/*
 * Carries a bolt under an event name, handing both to ThunderboltEvent.
 */
package app.bolt

import rs.lib.mp.event.Event

class BoltEvent(name: String, bolt: Bolt) : ThunderboltEvent(name, bolt) {

    companion object
}
