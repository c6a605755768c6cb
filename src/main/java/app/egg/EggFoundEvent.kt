/*
 * Event of type "egg" that EggModel dispatches on eggFoundSignal when an egg becomes found.
 */
package app.egg

import rs.lib.mp.event.Event

class EggFoundEvent(egg: Egg) : Event("egg") {
}
