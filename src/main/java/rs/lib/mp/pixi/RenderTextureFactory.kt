package rs.lib.mp.pixi

import rs.lib.android.pixi.GlTexture

/**
 * Textures to render into (attached to a render target).
 */
object RenderTextureFactory {
    /**
     * An empty width x height texture with the given channel count (1..4), filter flags (see
     * Texture.FILTER_*) and precision (0 bytes, 1 half floats, 2 floats); its GL object is made on
     * the renderer's queue.
     */
    @JvmStatic
    fun create(manager: TextureManager, width: Int, height: Int, components: Int, filter: Int, precision: Int): Texture =
        GlTexture(manager, width, height, components, filter, precision)
}
