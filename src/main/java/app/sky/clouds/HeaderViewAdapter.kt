package app.sky.clouds

import app.sky.SkyChildBase
import app.sky.SkyLayerBase
import app.util.SpecialLayer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureQuad

/**
 * The layer above the clouds of the sky's cloud container. Its special content, once triggered,
 * sends one cloud of the atlas across the sky from the left edge to the right, then hides it.
 */
class HeaderViewAdapter(sky: SkyLayerBase, private val atlas: TextureAtlas) : SkyChildBase(sky), SpecialLayer {
    private var cloud: TextureQuad? = null

    /**
     * Pixels a second the cloud travels, at the sky's scale.
     */
    private val speed = 40f

    private val tickListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            val cloud = cloud ?: return
            cloud.setX(cloud.getX() + speed * getLandscapeContext().ticker.delta / 1000f)
            if (cloud.getX() - cloud.width / 2 > width) finish()
        }
    }

    override val content = SpecialLayer.Content {
        if (cloud != null) return@Content
        val region = atlas.findFrame(CLOUD_NAME) ?: return@Content
        val quad = TextureQuad(region)
        quad.setPivotX(quad.width / 2f)
        quad.setPivotY(quad.height / 2f)
        quad.setX(-quad.width / 2f)
        // Well above the clouds of the layer below, which keep to the bottom edge.
        quad.setY(height / 3f)
        cloud = quad
        addChild(quad)
        getLandscapeContext().ticker.onTick.add(tickListener)
    }

    private fun finish() {
        val cloud = cloud ?: return
        this.cloud = null
        getLandscapeContext().ticker.onTick.remove(tickListener)
        removeChild(cloud)
    }

    override fun doStageRemoved() {
        finish()
        super.doStageRemoved()
    }

    companion object {
        private const val CLOUD_NAME = "j"
    }
}
