package rs.lib.gl.actor

import rs.lib.mp.event.Event

/**
 * An event about an actor: its type (for example "disposed" or "exit") and the actor.
 */
open class ActorEvent(type: String, @JvmField var actor: Actor2d?) : Event(type)
