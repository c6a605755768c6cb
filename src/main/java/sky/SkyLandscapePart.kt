/*
 * Adds a SunGlow for the landscape view to the part's container on attach, and disposes it on
 * detach.
 */
package sky

import yo.lib.mp.gl.landscape.core.LandscapePart

class SkyLandscapePart: LandscapePart() {
    override fun doAttach() {
        val glow = SunGlow(this.view);
        getContainer().addChild(glow);
        this.box = glow;
    }

    lateinit private var box: SunGlow

    override fun doDetach() {
        this.box.dispose();
    }
}
