/*
 * Builds the sun as two centered quads: a glow from the moon_back frame with the crown frame above
 * it. It exposes both so SunBox can scale the crown and set their color transforms and alpha.
 */
package sky

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureQuad

class Sun(atlas: TextureAtlas): DisplayObjectContainer() {
    private val glow: TextureQuad
    private val crown: TextureQuad

    init {
        name = "Sun"
        val frame = atlas.findFrame("moon_back")
        glow = TextureQuad(frame)
        glow.pivotX = glow.width/ 2
        glow.pivotY = glow.height/ 2
        glow.scaleX = 1f
        glow.scaleY = 1f
        addChild(glow)
        crown = TextureQuad(atlas.findFrame("crown"))
        crown.pivotX = crown.width/ 2
        crown.pivotY = crown.height/ 2
        crown.scaleX = 1f
        crown.scaleX = 1f
        addChild(crown)
    }

    fun getGlowQuad(): TextureQuad {
        return glow
    }

    fun getCrownQuad(): TextureQuad {
        return crown
    }
}
