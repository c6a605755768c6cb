/*
 * A landscape part whose display object is a ClassicSky, built on first access with the core
 * texture repository's atlas and overcast load tasks. Attach, detach and play all go through
 * sky.setPlay. doSpecialEvent handles two event names and reports whether it handled the event.
 */
package app.sky

import app.util.SpecialLayer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import yo.lib.mp.gl.core.CoreGlView
import yo.lib.mp.gl.landscape.core.LandscapePart

class ClassicSkyLandscape(name: String = "sky", id: String? = null) : LandscapePart(name, id) {
    /**
     * The first read of sky builds it, whether that read comes from doCreateDob, doAttach,
     * doDetach or doDispose.
     */
    private val skyLazy = lazy { ClassicSky(view, CoreGlView.instance.coreTexturesRepo.atlasLoadTask(), CoreGlView.instance.coreTexturesRepo.overcastTextureLoadTask()) }
    val sky: ClassicSky
        get() = skyLazy.value


    override fun doAttach() {
        this.sky.setPlay(isPlay)
        if (!parallaxDistance.isNaN()) {
            reflectParallax()
        }
    }

    override fun doCreateDob(): DisplayObject {
        return sky
    }

    override fun doDetach() {
        super.doDetach()
        sky.setPlay(false)
    }

    override fun doDispose() {
        // When the Stage does not allow disposal, the sky is kept, but super.doDispose still runs.
        if (Stage.isDisposeAllowed()) {
            sky.dispose()
        }
        super.doDispose()
    }

    override fun doReflectParallax() {
    }

    override fun doPlay(play: Boolean) {
        sky.setPlay(play)
    }

    override fun doSpecialEvent(event: String?): Boolean {
        if (event == "amelie") {
            val item = sky.overcastLayer.getLayer()
            if (item is SpecialLayer) {
                item.content.trigger()
            }
            // The event counts as handled even when the overcast layer is not a SpecialLayer.
            return true
        }
        if (event == "debugSpawnPlane") {
            sky.starsLayer.spawnNow()

            return true
        }

        // Other event names return false so the caller can handle them.
        return false
    }
}
