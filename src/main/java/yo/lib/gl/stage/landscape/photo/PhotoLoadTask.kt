/*
 * Loads the textures of a photo landscape as one task group: the photo, plus depth, parallax and
 * water mask textures when the manifest describes them, and for landscapes whose id starts with
 * "http" it first downloads their files. doStart queues the child tasks in order, each with the
 * mode "successive", and records each texture it creates. doFinish runs when the group ends: on
 * cancel or error it disposes every texture, otherwise it derives the scale, takes the 8-bit mask
 * bitmap and water mask bounds, and posts GL texture creation to the renderer's thread.
 * getMaskAABB finds the normalized box around the non-zero bytes of the water mask.
 */
package yo.lib.gl.stage.landscape.photo

import android.annotation.TargetApi
import android.graphics.Bitmap
import app.config2.Dispatcher
import app.config2.Log2
import java.nio.Buffer
import rs.lib.android.bitmap.ByteBufferTexture
import rs.lib.android.bitmap.Texture
import rs.lib.android.pixi.BitmapTexture
import rs.lib.mp.pixi.BaseTextureTask
import rs.lib.mp.pixi.Rectangle
import rs.lib.task2.Task
import rs.lib.task2.TaskBuilder
import rs.lib.task2.TaskEvent
import rs.lib.task2.TaskGroup
import rs.lib.task2.DeferredTask
import yo.lib.mp.gl.landscape.model.LandscapeInfo

/**
 * Results are read only after the group finishes, and the public texture properties have private
 * setters so only this task fills or clears them.
 */
class PhotoLoadTask(private val landscapeView: PhotoLandscapeView) : TaskGroup() {
    /**
     * Kept so doFinish can take its mask bitmap on success, or cancel it or recycle that bitmap on
     * failure.
     */
    private var photoTextureLoadTask: PhotoTextureLoadTask? = null
    var texture: BitmapTexture? = null
        private set
    var waterMaskTexture: BitmapTexture? = null
        private set
    @JvmField
    var scale = 1f
    var maskBitmap8: Bitmap? = null
        private set
    var depthTexture: BitmapTexture? = null
        private set
    var parallaxTexture: BitmapTexture? = null
        private set
    /**
     * Kept so doFinish can see a parallax load error and drop just that texture.
     */
    private var parallaxTextureLoadTask: BaseTextureTask? = null

    init {
        if (landscapeView.landscape == null) {
            throw IllegalStateException("view.landscape is null unexpectedly")
        }
        // The name carries the landscape id for logs and errors.
        name = "PhotoLoadTask(), landscape.id=${landscapeView.info.landscapeInfo.id}"
    }

    @TargetApi(12)
    override fun doFinish(event: TaskEvent) {
        // doStart always assigns this task, so a null here means doFinish ran without doStart.
        val photoTextureLoadTask = this.photoTextureLoadTask ?: throw IllegalStateException("Required value was null.")

        super.doFinish(event)
        // A cancelled or failed group keeps no textures; each one is disposed and cleared so
        // callers see null.
        if (isCancelled || error != null) {
            if (texture != null) {
                texture!!.dispose()
                texture = null
            }
            if (depthTexture != null) {
                depthTexture!!.dispose()
                depthTexture = null
            }
            if (parallaxTexture != null) {
                parallaxTexture!!.dispose()
                parallaxTexture = null
            }
            waterMaskTexture?.dispose()
            waterMaskTexture = null
            // A still running photo task is cancelled; a finished one has its mask bitmap recycled
            // here, because that bitmap is never handed to maskBitmap8 on this path.
            if (photoTextureLoadTask.isRunning) {
                photoTextureLoadTask.cancel()
            } else {
                photoTextureLoadTask.maskBitmap8?.recycle()
                this.photoTextureLoadTask = null
            }
            return
        }
        // A parallax load error does not fail the group; the landscape just loads without a
        // parallax texture.
        if (parallaxTextureLoadTask?.error != null) {
            parallaxTexture?.dispose()
            parallaxTexture = null
        }
        val texture = this@PhotoLoadTask.texture ?: throw IllegalStateException("Required value was null.")
        scale = 1f / texture.sampleSize
        // The 8-bit mask made because doStart set createMaskBitmap8 moves to this task's public
        // property.
        maskBitmap8 = photoTextureLoadTask.maskBitmap8
        val waterMaskTexture = waterMaskTexture
        if (waterMaskTexture != null) {
            val bitmap = waterMaskTexture.bitmap
            if (bitmap != null) {
                val water = landscapeView.info.water ?: throw IllegalStateException("Required value was null.")
                // The water mask bounds are computed once and cached on the water info; an
                // existing maskRect is kept.
                if (water.maskRect == null) {
                    water.maskRect = getMaskAABB(bitmap)
                }
            }
        }

        // GL textures are created on the renderer thread; the disposed check covers a texture that
        // was disposed before the posted block ran.
        texture.textureManager.renderer.threadController.post {
            if (!texture.isDisposed) {
                texture.createGLTexture()
                depthTexture?.createGLTexture()
                parallaxTexture?.createGLTexture()
                this@PhotoLoadTask.waterMaskTexture?.createGLTexture()
            }
        }
    }

    override fun doStart() {
        if (landscapeView.landscape == null) {
            throw IllegalStateException("myLandscapeView.landscape is null, v.isDisposed=${landscapeView.isDisposed}, v.isAttached=${landscapeView.isAttached}, v.name=${landscapeView.name}")
        }
        val landscapeInfo: LandscapeInfo = landscapeView.info.landscapeInfo
        // Content URI landscapes need no local path; any other landscape without one fails here,
        // with the info and the log buffer in the message.
        if (!landscapeInfo.isContentUri() && landscapeInfo.getLocalPath() == null) {
            throw RuntimeException(
                """
    myLandscapeInfo.localPath missing, url=${landscapeInfo.id}, myLandscapeInfo...
    $landscapeInfo, log...
    ${Log2.buffer}
""".trimIndent()
            )
        }
        val id = landscapeInfo.id
        val manifest = landscapeView.info.manifest
        val depthInfo = manifest.depthInfo
        val parallaxInfo = manifest.parallaxInfo
        val waterManifest = manifest.water

        // remote landscapes need their files downloaded first
        if (id.startsWith("http") || id.startsWith("https")) {
            // The download group is built lazily when the deferred task runs; if this group has
            // already finished by then, an empty group is returned and nothing is downloaded.
            val filesDownloadTask = DeferredTask(
                Dispatcher.getDefault(),
                object : TaskBuilder {
                    override fun build(): Task {
                        val group = TaskGroup()
                        if (this@PhotoLoadTask.isFinished) {
                            return group
                        }
                        group.add(landscapeView.createFileDownloadTask("mask.png"))
                        group.add(landscapeView.createFileDownloadTask("photo.jpg"))
                        if (depthInfo != null) {
                            group.add(landscapeView.createFileDownloadTask("depth_map.jpg"))
                        }
                        if (parallaxInfo != null) {
                            // Parallax and water mask downloads take the same true flag as their
                            // texture loads below, while mask, photo and depth downloads do not.
                            group.add(landscapeView.createFileDownloadTask("parallax_map.jpg"), true)
                        }
                        if (waterManifest != null) {
                            group.add(landscapeView.createFileDownloadTask("water_mask.png"), true)
                        }
                        return group
                    }
                })
            filesDownloadTask.name = "PhotoLoadTask.filesDownloadTask"
            // Added before any texture load task, so it is the first child in the group.
            this.add(filesDownloadTask, false, "successive")
        }
        val landscapeName = landscapeInfo.getManifest().name
        var textureInfo = BitmapTexture(landscapeView.renderer.textureManager, 2)
        val builder = PhotoTextureLoadTask.Builder(textureInfo, landscapeView.info)
        builder.cleanAlphaForFirstPixelRow = true
        // The texture keeps its builder, so it can reach the task that loads its content.
        textureInfo.loadTaskBuilder = builder
        var task = builder.create()
        val photoTextureLoadTask = task as PhotoTextureLoadTask
        // Needed so doFinish has a maskBitmap8 to publish.
        photoTextureLoadTask.createMaskBitmap8 = true
        this.photoTextureLoadTask = photoTextureLoadTask
        textureInfo.name = "photo, landscape.name=${landscapeName}"
        add(task, false, "successive")
        texture = textureInfo
        if (depthInfo != null) {
            // The file name is prefixed with the view info id when there is one: id "abc" gives
            // "abc_depth_map.jpg", a null id gives "depth_map.jpg".
            val depthPath = landscapeView.info.id?.let { "${it}_depth_map.jpg" } ?: "depth_map.jpg"
            textureInfo = BitmapTexture(landscapeView.renderer.textureManager, 2)
            val depthLandscapeTextureLoadTaskBuilder = LandscapeGrayscaleTextureLoadTask.Builder(textureInfo, landscapeInfo, depthPath)
            val depthLandscapeTextureLoadTask = depthLandscapeTextureLoadTaskBuilder.create()
            this.add(depthLandscapeTextureLoadTask, false, "successive")
            textureInfo.loadTaskBuilder = depthLandscapeTextureLoadTaskBuilder
            textureInfo.name = "depth, landscape.name=${landscapeName}"
            depthTexture = textureInfo
        }
        if (parallaxInfo != null) {
            val parallaxPath = landscapeView.info.id?.let { "${it}_parallax_map.jpg" } ?: "parallax_map.jpg"
            textureInfo = BitmapTexture(landscapeView.renderer.textureManager, 2)
            val builder = LandscapeGrayscaleTextureLoadTask.Builder(textureInfo, landscapeInfo, parallaxPath)
            task = builder.create()
            parallaxTextureLoadTask = task
            // Only the parallax task is stored, so doFinish can check its error.
            add(task, true, "successive")
            textureInfo.loadTaskBuilder = builder
            textureInfo.name = "parallax, landscape.name=${landscapeName}"
            parallaxTexture = textureInfo
        }
        if (waterManifest != null) {
            val maskPath = landscapeView.info.id?.let { "${it}_water_mask.png" } ?: "water_mask.png"
            val textureInfo = BitmapTexture(landscapeView.renderer.textureManager, 2)
            val builder = LandscapeGrayscaleTextureLoadTask.Builder(textureInfo, landscapeInfo, maskPath)
            // Only the water mask sets a start sample size; the photo, depth and parallax builders
            // keep their defaults.
            builder.startSampleSize = 1
            val task = builder.create()
            add(task, true, "successive")
            textureInfo.loadTaskBuilder = builder
            textureInfo.name = "water mask, landscape.name=${landscapeName}"
            waterMaskTexture = textureInfo
        }
    }

    // Normalized bounds of the non-zero pixels of the mask.
    fun getMaskAABB(mask: Texture): Rectangle {
        val b: Buffer = (mask as ByteBufferTexture).getBuffer() ?: throw IllegalStateException("Required value was null.")
        val data = b.array() as ByteArray
        val w = mask.width
        val h = mask.height
        var minX = 0f
        var minY = 0f
        var maxX = 1f
        var maxY = 1f
        var found = false
        var i = 0
        while (i < h && !found) {
            for (j in 0 until w) {
                // Any byte that is not zero counts, whatever its sign as a Kotlin Byte.
                if (data[w * i + j].toInt() != 0) {
                    minY = i.toFloat() / (h - 1)
                    found = true
                    break
                }
            }
            i++
        }
        found = false
        i = h - 1
        while (i >= 0 && !found) {
            for (j in 0 until w) {
                if (data[w * i + j].toInt() != 0) {
                    maxY = i.toFloat() / (h - 1)
                    found = true
                    break
                }
            }
            i--
        }
        found = false
        i = 0
        while (i < w && !found) {
            // Column scans step through rows, so each check jumps w bytes.
            for (j in 0 until h) {
                if (data[j * w + i].toInt() != 0) {
                    minX = i.toFloat() / (w - 1)
                    found = true
                    break
                }
            }
            i++
        }
        found = false
        i = w - 1
        while (i >= 0 && !found) {
            for (j in 0 until h) {
                if (data[j * w + i].toInt() != 0) {
                    maxX = i.toFloat() / (w - 1)
                    found = true
                    break
                }
            }
            i--
        }
        // The box is returned as x, y, width and height, all in the 0..1 range.
        return Rectangle(minX, minY, maxX - minX, maxY - minY)
    }
}
