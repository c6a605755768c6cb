/*
 * Stage subclass that owns the core texture repository and a UI atlas, releasing both when
 * disposed. Its companion accessors cast the current stage to this type.
 */
package yo.lib.mp.gl.core

import rs.lib.mp.pixi.AbstractRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureAtlas

open class CoreGlView(renderer: AbstractRenderer) : Stage(renderer) {

    val coreTexturesRepo = CoreTexturesRepo()

    lateinit var uiAtlas: TextureAtlas

    override fun doDispose() {
        coreTexturesRepo.release()
        // uiAtlas is lateinit; this check keeps disposal from throwing when no atlas was ever
        // assigned.
        if (::uiAtlas.isInitialized) {
            uiAtlas.dispose()
        }
        super.doDispose()
    }

    companion object {
        @JvmStatic
        fun getThreadInstance(): CoreGlView = Stage.getThreadInstance() as CoreGlView

        fun getInstance(): CoreGlView = Stage.getInstance() as CoreGlView

        @get:JvmName("instanceValue")
        val instance: CoreGlView
            get() = getInstance()
    }

}
