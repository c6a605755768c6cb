/*
 * Sky child that lazily builds a header layer and a cloud layer and sizes both to itself on
 * layout. On stage entry it inserts both at index 0, the clouds last, so the clouds sit before the
 * layer.
 */
package app.sky.clouds

import app.sky.SkyChildBase
import app.sky.SkyLayerBase
import rs.lib.mp.pixi.TextureAtlas

class CloudSkyContainer(sky: SkyLayerBase, atlas: TextureAtlas) : SkyChildBase(sky) {
    private val layerLazy = lazy { HeaderViewAdapter(sky, atlas) }
    private val cloudsLazy = lazy { CloudLayer2(sky, atlas) }
    private var overlay: SkyChildBase? = null
    fun getClouds(): CloudLayer2{
        return cloudsLazy.value
    }
    fun getLayer():SkyChildBase{
        return layerLazy.value
    }

    override fun doContentVisible(v: Boolean) {
        if (!v) return

        // Revalidates only when the content becomes visible.
        invalidate()
    }

    override fun doLayout() {
        getLayer().setSize(width, height)
        getClouds().setSize(width, height)
        overlay?.setSize(width, height)
    }

    override fun doStageAdded(){
        super.doStageAdded()
        addChildAt(getLayer(), 0)
        addChildAt(getClouds(), 0)
    }
}
