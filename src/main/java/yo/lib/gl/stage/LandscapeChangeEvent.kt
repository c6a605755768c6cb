package yo.lib.gl.stage

import rs.lib.mp.event.Event
import yo.lib.mp.gl.landscape.core.Landscape

/**
 * Sent by LandscapeHost when its landscape is replaced.
 */
class LandscapeChangeEvent : Event("landscapeChange") {
    var oldLandscape: Landscape? = null
    var newLandscape: Landscape? = null
}
