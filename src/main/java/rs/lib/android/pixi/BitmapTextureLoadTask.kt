/*
 * Loads the bitmap for a BitmapTexture through a BitmapLoadTask and hands it to the texture.
 * doStart first creates or adopts the texture and finishes at once if it already has a bitmap.
 * Otherwise it takes a BitmapManager reference for the path key or widget-height key and starts
 * the load. LoadFinishListener then either assigns the bitmap and queues the GL upload on the
 * renderer, or finishes with an error and releases what was loaded. `task` holds the running load
 * from start until finish or cancel.
 */
package rs.lib.android.pixi

import app.bitmap.BitmapLoadTask
import app.bitmap.BitmapManager
import app.config2.ErrorReporter
import app.config2.Log2
import app.device.FilePath
import app.device.ResourceLocator
import app.widget3.WidgetBase
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.AbstractRenderer
import rs.lib.mp.pixi.BaseTextureTask
import rs.lib.mp.pixi.PixiConfig
import rs.lib.mp.pixi.TextureLoader
import rs.lib.task2.TaskEvent

class BitmapTextureLoadTask : TextureLoader {
    /**
     * Set only by the path and locator constructors; the texture constructor leaves both lateinit
     * fields unset.
     */
    private lateinit var path: String
    private lateinit var resourceLocator: ResourceLocator
    private var task: BitmapLoadTask? = null
    private var sourceTexture: BitmapTexture? = null
    /**
     * A single listener instance is kept so that doCancel can remove exactly what doStart added.
     */
    private val finishListener: EventListener<Event> = LoadFinishListener()
    private val renderer: AbstractRenderer
    val bitmapTexture: BitmapTexture
        get() = texture as BitmapTexture

    constructor(texture: BitmapTexture) : super() {
        // Built from a texture, path and resourceLocator stay uninitialized; createTexture uses
        // the given texture instead of reading them.
        sourceTexture = texture
        this.name = texture.path
        renderer = texture.textureManager.renderer
    }

    constructor(renderer: AbstractRenderer, locator: ResourceLocator) : super() {
        this.resourceLocator = locator
        // An empty path selects the locator branch in createTexture.
        this.path = ""
        this.name = "resource:$locator"
        this.renderer = renderer
        // Throws unless the calling thread is the one threadController reports as current.
        if (!threadController.isCurrent) throw RuntimeException(
            "main thread, resource=$locator"
        )
    }

    constructor(renderer: AbstractRenderer, path: String) : super() {
        // A placeholder locator keeps the lateinit field initialized; the non-empty path selects
        // the path branch in createTexture.
        this.resourceLocator = FilePath("")
        this.path = path
        this.name = path
        this.renderer = renderer
        if (!threadController.isCurrent) throw RuntimeException(
            "main thread, path=$path"
        )
    }

    /**
     * A newly made texture starts with no bitmap, so doStart goes on to load one using that
     * texture's path or locator.
     */
    private fun createTexture() {
        val source = sourceTexture
        if (source != null) {
            this.texture = source
            return
        }
        val path = path
        val texture: BitmapTexture
        if (path == "") {
            texture = BitmapTexture(
                renderer.createDefaultTextureManager(),
                resourceLocator,
                filter,
                extraHeight
            )
        } else {
            texture = BitmapTexture(
                renderer.createDefaultTextureManager(),
                path,
                filter,
                extraHeight
            )
        }
        this.texture = texture
    }

    /**
     * The listener is removed before cancelling, so the cancelled load's finish event never
     * reaches onEvent.
     */
    override fun doCancel() {
        val task = task
        if (task != null) {
            task.onFinishSignal.remove(finishListener)
            task.cancel()
            this.task = null
        }
    }

    override fun doFinish(e: TaskEvent) {
    }

    override fun doStart() {
        createTexture()
        if (!threadController.isCurrent) throw RuntimeException(
            "main thread, expecting GL thread"
        )
        if (PixiConfig.debug) {
            Log2.debug(
                "BitmapTextureLoadTask.doStart(), path=" + bitmapTexture!!.path
                    + ", resource=" + bitmapTexture!!.resourceLocator
            )
        }
        // The texture already has a bitmap, so no load is started and no BitmapManager reference
        // is taken.
        if (bitmapTexture!!.bitmap != null) {
            done()
            return
        }
        val path = bitmapTexture!!.path
        val resourceLocator = bitmapTexture!!.resourceLocator
        val task: BitmapLoadTask
        // path takes precedence over resourceLocator when both are set.
        // The manager counts a reference for the key before the load starts; the texture's
        // releaseBitmap (or the load task's, on failure) gives it back.
        if (path != null) {
            BitmapManager.requestPath(path)
            task = BitmapLoadTask(path)
        } else if (resourceLocator != null) {
            if (resourceLocator is FilePath) {
                BitmapManager.requestPath(resourceLocator.path)
                task = BitmapLoadTask(resourceLocator.path)
            } else if (resourceLocator is WidgetBase) {
                BitmapManager.requestResource(resourceLocator.getPreferredHeight())
                task = BitmapLoadTask(
                    resourceLocator.context,
                    resourceLocator.getPreferredHeight()
                )
            } else {
                throw IllegalStateException("Unexpected locator")
            }
        } else {
            throw IllegalStateException(
                "Unexpected input, path=" + path
                    + ", resource=" + resourceLocator
            )
        }
        this.task = task
        task.onFinishSignal.add(finishListener)
        task.start()
    }

    private inner class LoadFinishListener : EventListener<Event> {
        public override fun onEvent(e: Event?) {
            // Cleared first so that a later doCancel does not try to cancel a load that has
            // already finished.
            task = null
            if (isCancelled) {
                Log2.info("onBitmapLoadFinish, this task cancelled")
            }
            val loadTask = (e as TaskEvent).task as BitmapLoadTask
            loadTask.onFinishSignal.remove(this)
            val renderer = texture.textureManager.renderer
            // While the renderer reports rendering, the result is not used: the condition is
            // reported, this task finishes with an error, and the loaded bitmap is released.
            if (renderer.rendering) {
                ErrorReporter.putString("key", "name=" + name)
                ErrorReporter.putBoolean("isCancelled", isCancelled)
                ErrorReporter.putBoolean("isDisposed", isDisposed)
                ErrorReporter.exception(IllegalStateException("PixiRenderer is already disposed, skipped"))
                errorFinish(RsError("error", "renderer is null"))
                loadTask.releaseBitmap()
                return
            }
            // A cancelled load cancels this task too, without touching the texture.
            if (loadTask.isCancelled) {
                cancel()
                return
            }
            val error = loadTask.error
            if (error == null) {
                val bitmap = loadTask.bitmap
                // A successful load with no bitmap is treated as an error.
                if (bitmap == null) {
                    val errorMessage =
                        "SimpleTextureLoadTask.onBitmapLoadFinish(), task.getBitmap() is null" +
                            ", name=" + bitmapTexture!!.name +
                            ", error=" + loadTask.error +
                            ", cancelled=" + loadTask.isCancelled +
                            ", finished=" + loadTask.isFinished
                    Log2.info(errorMessage)
                    errorFinish(RsError("error", errorMessage))
                    loadTask.releaseBitmap()
                    return
                }
                // The bitmap is assigned only if the texture is still alive and has none yet; the
                // setter registers the texture and marks it ready. The upload is queued and
                // skipped if the texture is disposed before it runs.
                if (!texture.isDisposed && bitmapTexture!!.bitmap == null) {
                    bitmapTexture!!.bitmap = bitmap
                    renderer.enqueuePrimary {
                        if (texture.isDisposed) return@enqueuePrimary
                        texture.createGLTexture()
                    }
                    done()
                    return
                }
                // Otherwise the texture is disposed or already has a bitmap. The loaded bitmap is
                // released, and the task still finishes successfully.
                Log2.debug("rare case to release bitmap, bitmapTexture.name=" + bitmapTexture!!.name)
                loadTask.releaseBitmap()
                done()
            } else {
                errorFinish(error)
                loadTask.releaseBitmap()
            }
        }
    }

    /**
     * Each create call returns a new task bound to the same texture, which createTexture adopts
     * instead of building a new one.
     */
    class BitmapTextureLoadTaskBuilder(private val texture: BitmapTexture) : BaseTextureTask.Builder() {
        override fun create(): BaseTextureTask {
            return BitmapTextureLoadTask(texture)
        }
    }
}
