package app.landscape4

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.Texture

/**
 * Textures shared by the parts of one landscape context, by name; dispose() frees them all.
 */
class LandscapeTextures {
    private val textures = HashMap<String, Texture>()

    /**
     * Dispatched when a texture is put, removed or all are disposed.
     */
    @JvmField
    val onChange = EventDispatcher<Event>()

    /** How many textures are held. */
    fun getSize(): Int = textures.size

    /**
     * How many men walk the town now, as the town's men controller reports it.
     */
    var manCount = 0

    operator fun get(name: String): Texture? = textures[name]

    fun put(name: String, texture: Texture) {
        val old = textures.put(name, texture)
        if (old != null && old !== texture) old.dispose()
        onChange.dispatch(null)
    }

    fun remove(name: String): Texture? {
        val texture = textures.remove(name) ?: return null
        onChange.dispatch(null)
        return texture
    }

    fun contains(name: String): Boolean = textures.containsKey(name)

    fun dispose() {
        for (texture in textures.values) texture.dispose()
        textures.clear()
        onChange.dispatch(null)
    }
}
