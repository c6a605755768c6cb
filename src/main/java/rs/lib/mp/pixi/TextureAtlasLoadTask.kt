package rs.lib.mp.pixi

import app.config2.DensityBuckets
import app.log.Log
import app.device.FilePath
import app.device.ResourceLocator
import app.storage.ControllerFactory
import app.data.ControllerTask
import app.storage.FbTextureAtlas
import rs.lib.task2.CallbackTask
import rs.lib.task2.CompositeTask
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent

/**
 * Loads a PNG texture and its .bin atlas description in parallel, then builds the TextureAtlas on
 * the renderer thread.
 */
class TextureAtlasLoadTask : CompositeTask {
    private var renderer: AbstractRenderer
    private lateinit var mainTask: CompositeTask
    var path: String? = null
        set(value) {
            field = value
            name = "TextureAtlasLoadTask, path=" + path
        }
    private var pngPath: String? = null
    private var pngResourceId: ResourceLocator? = null
    private lateinit var baseTextureTask: BaseTextureTask
    private var filter = 1
    private var binResourceId: ResourceLocator? = null
    private lateinit var binLoadTask: ControllerTask
    lateinit var atlas: TextureAtlas
        private set
    private val finishListener: MainTaskListener = MainTaskListener()
    /**
     * Index of the density bucket to load from, -1 to use the path as is
     */
    @JvmField
    var dpiId = -1

    /**
     * Scale set on the loaded texture
     */
    @JvmField
    var hackScale = 1f
    @JvmField
    var extraHeight = -1
    private var format = "png"

    constructor(renderer: AbstractRenderer, path: String, filter: Int) {
        this.renderer = renderer
        name = "TextureAtlasLoadTask, path=$path"
        this.filter = filter
        this.path = path
    }

    constructor(renderer: AbstractRenderer, pngResourceId: ResourceLocator, binResourceId: ResourceLocator, filter: Int) {
        this.renderer = renderer
        this.pngResourceId = pngResourceId
        this.binResourceId = binResourceId
        this.filter = filter
    }

    /**
     * Calls back with the atlas, or with null when loading did not succeed; asked before the load
     * has finished, it calls back once it finishes.
     */
    fun whenReady(callback: ReadyCallback) {
        if (!isFinished) {
            onFinishSignal.addOnceFunction { notifyWhenReady(callback) }
            return
        }
        notifyWhenReady(callback)
    }

    /**
     * Reports null when either subtask failed, otherwise builds the atlas if it was not built yet.
     */
    private fun notifyWhenReady(callback: ReadyCallback) {
        if (isSuccess) {
            callback.onReady(atlas)
            return
        }
        if (!binLoadTask!!.isSuccess) {
            callback.onReady(null)
            return
        }
        if (!baseTextureTask.isSuccess) {
            callback.onReady(null)
            return
        }
        val fbAtlas = binLoadTask!!.controller as FbTextureAtlas
        atlas = createAtlas(fbAtlas)
        // The bin task is removed once its data has been turned into the atlas.
        mainTask.remove(binLoadTask!!)
        callback.onReady(atlas)
    }

    private fun createAtlas(fbAtlas: FbTextureAtlas): TextureAtlas {
        val texture = baseTextureTask!!.texture
        texture.dpiId = dpiId
        texture.hackScale = hackScale
        texture.name = path
        return TextureAtlas(texture, fbAtlas)
    }

    override fun doDispose() {
        if (isSuccess) {
            atlas!!.dispose()
        }
        if (::baseTextureTask.isInitialized) {
            if (!baseTextureTask!!.isFinished) {
                baseTextureTask!!.cancel()
            }
            if (!isSuccess) {
                baseTextureTask!!.texture.dispose()
            }
        }
        if (::binLoadTask.isInitialized && !binLoadTask!!.isFinished) {
            binLoadTask!!.cancel()
        }
    }

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        if (PixiConfig.debug) {
            Log.debug("TextureAtlasLoadTask.doFinish(), path=$path, name=$name")
        }
    }

    override fun doInit() {
        pngPath = null
        var resolvedPath: String? = path
        if (resolvedPath == null && pngResourceId == null) {
            return
        }
        // Loading cannot start while the renderer is drawing, so the task cancels itself.
        if (renderer.rendering) {
            cancel()
            return
        }
        mainTask = CompositeTask()
        mainTask.name = "TextureAtlasLoadTask.mainTask"
        // With a density bucket the bucket name is inserted after the first path segment, for
        // example "a/b" with bucket "x" becomes "a/x/b"; a path without "/" becomes "x/b".
        if (dpiId != -1) {
            var s: String? = null
            val path = checkNotNull(resolvedPath)
            val i = path.indexOf("/")
            if (i != -1) {
                s = path.substring(0, i)
                resolvedPath = path.substring(i + 1)
            }
            val dprName = DensityBuckets.INSTANCE.dpiNames[dpiId]
            resolvedPath = "$dprName/$resolvedPath"
            if (s != null) {
                resolvedPath = "$s/$resolvedPath"
            }
        }

        // A path gives "<path>.png" and "<path>.bin"; otherwise both resource locators are used,
        // and the bin locator must be set.
        if (resolvedPath != null) {
            if (format == "png") {
                pngPath = "$resolvedPath.png"
            }
            if (pngPath != null) {
                val textureTask = TextureFactory.createFromLocator(renderer, FilePath(pngPath!!))
                textureTask.filter = filter
                textureTask.extraHeight = extraHeight
                baseTextureTask = textureTask
                mainTask.add(textureTask)
            }
            val binPath = "$resolvedPath.bin"
            binLoadTask = ControllerFactory.create(FilePath(binPath), "FbTextureAtlas")
            mainTask.add(binLoadTask)
        } else if (pngResourceId != null) {
            val pngResourceId = pngResourceId
            name = "TextureAtlasLoadTask, pngResourceId=$pngResourceId"
            val textureTask = TextureFactory.createFromLocator(renderer, pngResourceId!!)
            textureTask.filter = filter
            textureTask.extraHeight = extraHeight
            baseTextureTask = textureTask
            mainTask.add(textureTask)
            binLoadTask = ControllerFactory.create(checkNotNull(binResourceId), "FbTextureAtlas")
            mainTask.add(binLoadTask)
        }
        mainTask.onFinishCallback = finishListener
        add(mainTask)
    }

    interface ReadyCallback {
        fun onReady(atlas: TextureAtlas?)
    }

    inner class MainTaskListener : Task2.FinishCallback {
        public override fun onFinish(event: TaskEvent) {
            // A cancelled or failed load leaves the atlas unbuilt, so whenReady reports null.
            if (mainTask!!.isCancelled) {
                return
            }
            if (mainTask!!.error != null) {
                Log.debug("TextureAtlasLoadTask error=" + mainTask!!.error + ", path=" + path)
                return
            }
            // Holds this task open until the atlas is built on the renderer thread.
            val packAtlasTask = CallbackTask()
            packAtlasTask.name = "TextureAtlasLoadTask, glTask"
            add(packAtlasTask)
            renderer.threadController.enqueue {
                // Skips building when the task was cancelled or disposed while the job waited in
                // the queue.
                if (isCancelled) {
                    return@enqueue
                }
                if (isDisposed) {
                    return@enqueue
                }
                if (!this@TextureAtlasLoadTask::atlas.isInitialized) {
                    val fbAtlas = binLoadTask!!.controller as FbTextureAtlas
                    atlas = createAtlas(fbAtlas)
                    mainTask!!.remove(binLoadTask!!)
                }
                packAtlasTask.done()
            }
        }
    }

    companion object
}
