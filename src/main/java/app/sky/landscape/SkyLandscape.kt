package app.sky.landscape

import app.landscape4.LandscapeContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.mp.gl.landscape.model.LandscapeManifest

/**
 * The landscape with sky only ([ID]). The landscape host also shows it while no
 * other landscape is open.
 */
class SkyLandscape : Landscape() {
    init {
        name = "skyLandscape"
    }

    override fun doInit() {
        view = SkyLandscapeView(this)
    }

    /**
     * Initialises the landscape outside of a load task, with the registered sky info, or a new
     * one when the catalog has not registered it or registered it on another thread (the GL
     * thread's landscape gets its own).
     */
    fun setup(context: LandscapeContext) {
        val info = LandscapeInfoCollection[ID]?.takeIf { it.threadController.isRunning } ?: createInfo()
        init(context, info)
    }

    companion object {
        const val ID = "com.yowindow.sky"

        private fun createInfo(): LandscapeInfo {
            val json = buildJsonObject {
                put("name", "Sky")
                put("type", LandscapeInfo.TYPE_PLUGIN)
                put("id", ID)
                put("width", "1280")
                put("height", "1280")
            }
            val manifest = LandscapeManifest()
            manifest.readJson(json)
            manifest.seal()
            val info = LandscapeInfo(ID)
            info.setManifest(manifest)
            return info
        }
    }
}
