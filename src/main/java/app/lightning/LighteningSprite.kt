/*
 * Holds one texture quad as its child and exposes it, so callers can read its size.
 */
package app.lightning

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureQuad

class LighteningSprite(body: TextureQuad) : DisplayObjectContainer() {
    private val body: TextureQuad

    init {
        this.body = body
        addChild(body)
    }

    fun getBody(): TextureQuad {
        return this.body
    }
}
