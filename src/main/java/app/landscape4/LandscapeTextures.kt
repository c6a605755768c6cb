package app.landscape4

import rs.lib.mp.pixi.Texture

/**
 * Textures shared by the parts of one landscape context, by name; dispose() frees them all.
 */
class LandscapeTextures {
    private val textures = HashMap<String, Texture>()

    /**
     * How many men walk the town now, as the town's men controller reports it.
     */
    var manCount = 0

    operator fun get(name: String): Texture? = textures[name]

    fun put(name: String, texture: Texture) {
        val old = textures.put(name, texture)
        if (old != null && old !== texture) old.dispose()
    }

    fun remove(name: String): Texture? = textures.remove(name)

    fun contains(name: String): Boolean = textures.containsKey(name)

    fun dispose() {
        for (texture in textures.values) texture.dispose()
        textures.clear()
    }
}
