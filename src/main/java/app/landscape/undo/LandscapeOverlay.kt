package app.landscape.undo

import yo.lib.gl.stage.LandscapeHost

/**
 * A landscape panel laid over the landscape view; subclasses decide when its content is enabled.
 */
open class LandscapeOverlay(landscapeHost: LandscapeHost) : LandscapePanel(landscapeHost)
