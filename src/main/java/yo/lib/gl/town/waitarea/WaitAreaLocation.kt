package yo.lib.gl.town.waitarea

import yo.lib.gl.town.street.StreetLocation

/**
 * A place in a wait area (a bus stop, a queue): on the area's street, the man faces the viewer
 * (direction 4) while he waits.
 */
class WaitAreaLocation(@JvmField val area: WaitArea) : StreetLocation() {
    init {
        road = area.street
        direction = 4
    }
}
