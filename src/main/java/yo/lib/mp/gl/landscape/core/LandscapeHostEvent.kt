package yo.lib.mp.gl.landscape.core

import rs.lib.mp.event.Event

/**
 * A request from a landscape to its host, for example "openAlarmClock"; the host decides what
 * to do by the type.
 */
open class LandscapeHostEvent @JvmOverloads constructor(
    val type: String,
    val data: Any? = null
) : Event(type) {
    override fun toString(): String = "LandscapeHostEvent(type=$type)"
}
