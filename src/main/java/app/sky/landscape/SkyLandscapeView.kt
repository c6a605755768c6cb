package app.sky.landscape

import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * A landscape view with sky only: it has no land size, so the sky fills the whole viewport.
 * Shown by the sky landscape and by photo landscapes until their photo views are ready.
 */
open class SkyLandscapeView(landscape: Landscape) : LandscapeView(landscape) {
    init {
        name = "skyLandscapeView"
    }

    override fun doInit() {
        // No content size: LandscapeView lays out the sky over the viewport and makes no transform.
        width = -1
        height = -1
        add(skyPart)
        add(landPart)
    }
}
