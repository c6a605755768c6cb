/*
 * Loads one image, named by an app resource id or by a path, into a Texture on a background thread
 * and reports the result through the Task2 life cycle. doStart registers the task with
 * BitmapManager under its key and starts a new Thread running BitmapLoader. BitmapLoader decodes
 * either through IntBufferTexture (when threadedLoad is on and a path is given) or through
 * BitmapFactory, then posts onLoadFinish to the task's thread controller. onLoadFinish turns the
 * outcome into done(), errorFinish() or, on cancellation, a release of the bitmap, and doFinish
 * passes the task to BitmapManager.onLoadTaskFinish. The manager must already hold an entry for
 * the key, made by requestResource or requestPath, before the task starts.
 */
package app.bitmap

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.config2.AppContextHolder
import app.config2.Analytics
import app.config2.DebugFlags
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.config2.Log2
import app.device.DeviceInfo
import app.i18n.Localization
import java.io.File
import java.io.IOException
import java.io.InputStream
import rs.lib.android.bitmap.IntBufferTexture
import rs.lib.android.bitmap.Texture
import rs.lib.android.bitmap.TextureUtil
import rs.lib.mp.RsError
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent

class BitmapLoadTask : Task2 {
    private var context: Context? = null
    /**
     * -1 marks a path-based task; key, releaseBitmap and the loader all test this value to choose
     * between the resource and path forms.
     */
    private var resourceId = -1
    var path: String? = null
        private set

    /**
     * Holds the result only from onLoadFinish until done() returns; after that the reference lives
     * in BitmapManager's entry.
     */
    var bitmap: Texture? = null
        private set
    private var myLoader: BitmapLoader? = null

    constructor(context: Context?, resourceId: Int) {
        this.context = context
        this.resourceId = resourceId
        name = "resource=$resourceId"
    }

    constructor(path: String) {
        this.path = path
        name = path
    }

    /**
     * Identifies the entry in BitmapManager: resource 7 gives "res:7" via keyForResource, while a
     * path task uses its path unchanged.
     */
    val key: String
        get() = if (resourceId != -1)
            BitmapManager.keyForResource(resourceId)
        else
            checkNotNull(path)

    /**
     * Gives the loaded bitmap back to BitmapManager: the reference held for this task's key is
     * dropped, and the bitmap is freed when no other holder is left.
     */
    fun releaseBitmap() {
        if (resourceId != -1) {
            BitmapManager.releaseResource(resourceId)
        } else {
            BitmapManager.releasePath(checkNotNull(path))
        }
    }

    /**
     * Runs on the task's thread controller after BitmapLoader posts it. The cancelled check comes
     * first so that a result arriving after cancel is freed here instead of being handed on.
     */
    private fun onLoadFinish(bitmap: Texture?, error: RsError?) {
        if (BitmapManager.isLogEnabled()) {
            Log2.debug("BitmapLoadTask.onLoadFinish(), key=" + this.key + ", cancelled=" + this.isCancelled)
        }
        if (this.isCancelled) {
            if (bitmap != null) {
                bitmap.release(this.key)
                if (BitmapManager.isLogEnabled()) {
                    // Size is width*height*4 bytes with integer division by a million, e.g.
                    // 2048x1024 gives 8388608 bytes, logged as 8 MB.
                    Log2.debug("bitmap released " + bitmap.width + "x" + bitmap.height + ", " + bitmap.width * bitmap.height * 4 / 1000 / 1000 + " MB, path=" + this.path)
                }
            }

            this.bitmap = null
            // A cancelled task returns without done() or errorFinish(); the manager's cancelled
            // branch only detaches the task from its entry.
            BitmapManager.onLoadTaskFinish(this)
            return
        }
        this.bitmap = bitmap
        if (error != null) {
            bitmap?.release(this.key)
            this.bitmap = null
            this.errorFinish(error)
            return
        }

        // A null bitmap with no error is reported as a fault and still ends the task through
        // errorFinish.
        if(bitmap == null) {
            ErrorReporter.addParam("myPath", this.path)
            ErrorReporter.report(IllegalStateException("bitmap is null with no error"))
            errorFinish(RsError("error", "bitmap is null, but no error"))
            return
        }

        // The field is set before done() and cleared after it: BitmapManager.onLoadTaskFinish,
        // called from doFinish, reads task.bitmap to store it in the entry, after which the task
        // keeps no reference.
        done()
        this.bitmap = null
    }

    /**
     * Hands every finish that arrives here to BitmapManager, which decides from isCancelled, error
     * and bitmap whether to store, release or drop the result.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)

        BitmapManager.onLoadTaskFinish(this)
    }

    /**
     * Must run on the dispatcher's controller thread; onLoadTaskStart records this task in the
     * existing entry for key and fails if requestResource or requestPath was not called first.
     */
    override fun doStart() {
        checkNotNull(Dispatcher.threadController).checkThread()

        if (BitmapManager.isLogEnabled()) {
            Log2.debug("BitmapLoadTask.doStart(), key=" + this.key)
        }

        BitmapManager.onLoadTaskStart(this)

        // The asset manager comes from the application context, not from the constructor's
        // context, so path tasks need none; resource decoding still uses the passed context.
        val assetManager = AppContextHolder.context.assets
        val loader = BitmapLoader(assetManager, this.path)
        myLoader = loader
        try {
            // Each load gets its own Thread; an OutOfMemoryError while starting it is rethrown as
            // a RuntimeException carrying the device memory info.
            Thread(loader).start()
        } catch (oom: OutOfMemoryError) {
            throw RuntimeException(
                """
    Looks like too many download threads
    ${DeviceInfo.getMemoryInfo()}
    caused by ${Log2.describe(oom)}
    """.trimIndent()
            )
        }
    }

    /**
     * Runs on its own thread and reads the outer task's context and resourceId; its path parameter
     * is the outer path taken at creation.
     */
    private inner class BitmapLoader(private val assetManager: AssetManager, private val path: String?) : Runnable {

        var bitmap: Texture? = null
            private set

        /**
         * Decodes with BitmapFactory: a path wins over a resource id, and an IOException such as a
         * missing asset is logged and becomes a null result, which run reports as "Unknown error".
         */
        private fun loadBitmap(): Texture? {
            var bitmap: Texture?
            try {
                val context = this@BitmapLoadTask.context
                var p = path
                val bitmap1: Bitmap? = if (p != null) {
                    var isAsset = !p.contains("://") && !p.startsWith("/")
                    if (!isAsset && p.startsWith("assets://")) {
                        p = p.substring("assets://".length)
                        isAsset = true
                    }

                    if (isAsset) {
                        val stream: InputStream = assetManager.open(p)
                        stream.use { BitmapFactory.decodeStream(it) }
                    } else {
                        BitmapFactory.decodeFile(p)
                    }
                } else if (context != null && resourceId != -1) {
                    val stream: InputStream = context.resources.openRawResource(resourceId)
                    stream.use { BitmapFactory.decodeStream(it) }
                } else {
                    throw IllegalStateException("Unexpected input, myResourceId=$resourceId, myPath=${this@BitmapLoadTask.path}")
                }

                // A null decode result throws an RsError; whether p exists as a file only chooses
                // the details text, missing file versus undecodable content.
                if (bitmap1 == null) {
                    p = checkNotNull(p)

                    val file = File(p)
                    if (!file.exists()) {
                        val error = RsError("error", Localization.translate("Landscape load error"))
                        error.setDetails("Bitmap file missing, myPath=$p")
                        throw error
                    }
                    Log2.error("BitmapLoadTask.loadJava(), bitmap is null, but file exists", "myPath=$p")
                    val error = RsError("error", Localization.translate("Landscape load error"))
                    error.setDetails("Bitmap is null, but file exists")
                    throw error
                }

                // The texture is created under this task's key and the decoded Bitmap is recycled
                // once createTexture has returned; only the texture leaves this method.
                val bitmap2 = TextureUtil.createTexture(bitmap1, key)
                bitmap1.recycle()
                bitmap = bitmap2
            } catch (e: IOException) {
                Log2.warning("bitmap not found, path: \"$path\"")
                bitmap = null
            }
            return bitmap
        }

        /**
         * IntBufferTexture loads the same asset or file path itself instead of going through
         * BitmapFactory, and any failure reaches run as an exception.
         */
        private fun createTexture(): Texture {
            val texture = IntBufferTexture.create(key)

            if (BitmapManager.isLogEnabled()) {
                Log2.debug("BitmapManager.LOG, Before create bitmap, path=" + this.path)
            }
            var p = checkNotNull(path)
            var isAsset = !p.contains("://") && !p.startsWith("/")
            if (!isAsset && p.startsWith("assets://")) {
                p = p.substring("assets://".length)
                isAsset = true
            }

            if (isAsset) {
                texture.loadFromAsset(assetManager, p)
            } else {
                texture.loadFromPath(p)
            }

            return texture
        }

        /**
         * Whatever the branch, the result and error are posted to the task's thread controller, so
         * onLoadFinish runs there and not on this worker thread.
         */
        override fun run() {
            Dispatcher.assertBackground()
            var error: RsError? = null
            // Resource tasks always take the BitmapFactory branch, because their path is null.
            if (BitmapLoadTask.threadedLoad && path != null) {
                try {
                    bitmap = createTexture()
                } catch (oom: OutOfMemoryError) {
                    ErrorReporter.addParam("path", path)
                    ErrorReporter.addParam("e", oom.message)
                    ErrorReporter.report(OutOfMemoryError("Bitmap load"))
                    error = RsError("outOfMemory", "Out of memory bitmap load")
                    error.setDetails(oom.message)

                    val cd = HashMap<String, String?>()
                    cd["path"] = path
                    Analytics.logEvent("bitmap_load_error_oom", cd)
                } catch (e: Exception) {
                    if (DebugFlags.debug) {
                        // In debug builds the report is posted to the controller thread instead of
                        // being made on this worker.
                        checkNotNull(Dispatcher.threadController).post {
                            ErrorReporter.addParam("path", path)
                            ErrorReporter.report(IllegalStateException(e.message))
                        }
                    }
                    error = RsError("error", "Bitmap load error")
                    error.setDetails(e.message)
                    val cd = HashMap<String, String?>()
                    cd["path"] = path
                    Analytics.logEvent("bitmap_load_error", cd)
                }
            }
            else {
                try {
                    bitmap = loadBitmap()
                    if (bitmap == null) {
                        error = RsError("error", "Unknown error")
                    }
                } catch (e: OutOfMemoryError) {
                    Log2.error("BitmapLoadTask.OutOfMemory", """
     myPath=$path, e...
     ${Log2.describe(e)}
     """.trimIndent())
                    error = RsError("outOfMemory", "Out of memory")
                } catch (e: RsError) {
                    error = e
                } catch (e: Error) {
                    // Other Errors become a generic localized error carrying their message.
                    error = RsError("error", Localization.translate("Error"), e.message)
                }
            }

            this@BitmapLoadTask.threadController.post {
                this@BitmapLoadTask.onLoadFinish(bitmap, error)
            }
        }
    }

    companion object {
        /**
         * Chooses the loader for path tasks: true uses createTexture, false uses loadBitmap; each
         * loader reads it when it runs.
         */
        @JvmField
        var threadedLoad = true
    }
}
