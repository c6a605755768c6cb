/*
 * Keeps the list of textures belonging to one renderer. Registration refuses duplicates, and
 * unregistering a loaded texture queues its release on the renderer's primary queue instead of
 * releasing it at once.
 */
package rs.lib.mp.pixi

import app.config2.ErrorReporter
import app.config2.Log2

open class TextureManager(renderer: AbstractRenderer) {
    var textureCount = 0

    /**
     * Bytes of GPU memory the registered textures use; the same counter as textureCount.
     */
    var gpuMemoryUsed: Int
        get() = textureCount
        set(value) {
            textureCount = value
        }
    val textures = ArrayList<Texture>()
    val renderer: AbstractRenderer

    init {
        this.renderer = renderer
    }

    fun hasTexture(texture: Texture) = textures.contains(texture)

    fun isRegistered(texture: Texture) = hasTexture(texture)

    open fun clearTextures(): Unit {
        textures.clear()
    }

    open fun initialize() {
        throw NullPointerException()
    }

    open fun disposeResources() {
        throw NullPointerException()
    }

    fun registerTexture2(texture: Texture) {
        // While renderer.rendering is true the texture is not added; an IllegalStateException is
        // reported rather than thrown.
        if (renderer.rendering) {
            ErrorReporter.reportError(IllegalStateException("PixiRenderer is already disposed, skipped"))
            return
        }
        // Pending thread-controller tasks run first, so queued work is processed before the list
        // changes.
        renderer.threadController.runPending()
        if (PixiConfig.debug) Log2.debug("registerTexture(), name=${texture.name}, renderer.name=${renderer.name}")
        if (textures.contains(texture)) throw RuntimeException("Texture is already registered")
        textures.add(texture)
    }

    fun unregisterTexture(texture: Texture) {
        renderer.threadController.runPending()
        if (texture.isLoaded) {
            // The release is deferred, and it is skipped if the texture has been disposed by the
            // time the queue runs.
            renderer.enqueuePrimary {
                if(!texture.isDisposed) {
                    texture.release()
                }
            }
        } else {
            if(PixiConfig.debug) Log2.debug("Unregister texture, texture was not bind, name=" + texture.name + ", skipped, name=" + renderer.name)
        }
        textures.remove(texture)
    }
}
