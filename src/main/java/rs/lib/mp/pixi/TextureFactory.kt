/*
 * Creates texture load tasks from a resource locator or from a path, and both return a
 * BitmapTextureLoadTask.
 */
package rs.lib.mp.pixi

import app.device.ResourceLocator
import rs.lib.android.pixi.BitmapTextureLoadTask

object TextureFactory {
    fun createFromLocator(renderer: AbstractRenderer, locator: ResourceLocator): TextureLoadTask {
        return BitmapTextureLoadTask(renderer, locator)
    }

    fun createFromPath(renderer: AbstractRenderer, path: String): TextureLoadTask {
        return BitmapTextureLoadTask(renderer, path)
    }
}
