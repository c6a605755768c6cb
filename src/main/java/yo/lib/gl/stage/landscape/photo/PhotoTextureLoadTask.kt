/*
 * Loads a landscape photo and an optional mask, combines them into one texture bitmap and hands it
 * to a BitmapTexture. The source can be a zip stream from a content URI, an asset folder, a zip
 * archive or a plain directory. doStart or doRetry calls load, which runs loadBitmaps on a new
 * thread: it picks the source, probes the photo width to choose a decode sample size, then tries
 * readPhoto, readMask, renderLandscapeBitmap and TextureUtil.createTexture. After an
 * OutOfMemoryError it retries with a doubled sample size, up to MAX_SAMPLE_SIZE. The outcome is
 * posted to threadController as errorFinish or finish, and doFinish moves rsBitmap into the
 * texture. pictureBitmap and maskBitmap are shared working state, recycled after every attempt.
 */
package yo.lib.gl.stage.landscape.photo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.net.Uri

import app.bitmap.BitmapUtils
import app.config2.AppContextHolder
import app.config2.DebugFlags
import app.config2.ErrorReporter
import app.config2.Task2
import app.device2.Assertions
import app.device2.DisplayUtils
import app.i18n.Localization
import app.file.FileUtils
import core.AppContext
import app.device.DeviceInfo
import app.config2.Log2
import app.alarms.DeviceUtils

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.nio.IntBuffer
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow

import render.GlRenderer

import rs.lib.android.bitmap.IntBufferTexture
import rs.lib.android.bitmap.TextureUtil
import rs.lib.android.pixi.BitmapTexture
import rs.lib.mp.RsError
import rs.lib.mp.pixi.BaseTextureTask
import rs.lib.task2.TaskEvent

import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeViewInfo
import yo.lib.utils.BlurUtil
import yo.lib.utils.ExifUtils
import yo.lib.utils.IoUtils

/**
 * Texture task that decodes the photo of one landscape view off the caller's thread and reports
 * back through threadController.
 */
class PhotoTextureLoadTask(
    texture: BitmapTexture,
    private val landscapeViewInfo: LandscapeViewInfo
) : BaseTextureTask() {

    /**
     * Opened in loadBitmaps when the landscape path is a regular file; closed by the finally block
     * of the loader thread in load.
     */
    private var zipFile: ZipFile? = null
    /**
     * Working bitmaps for the current attempt; recycleBitmaps releases them after each pass of the
     * retry loop.
     */
    private var pictureBitmap: Bitmap? = null
    private var maskBitmap: Bitmap? = null

    /**
     * Finished texture data; ownership passes to the texture in doFinish, otherwise releaseBitmap
     * frees it.
     */
    private var rsBitmap: IntBufferTexture? = null
    /**
     * Set only when the local path is not a regular file, so openInputStream reads entries as
     * files inside it.
     */
    private var landscapeDir: File? = null
    /**
     * Decode sample size, doubled after each out-of-memory failure and copied to the texture on
     * success.
     */
    private var sampleSize = 0
    /**
     * These flags are chosen once at the start of loadBitmaps and steer every later
     * openInputStream call.
     */
    private var isContentUrl = false
    private var isAssetsUrl = false

    /**
     * Alpha-only bitmap of the mask.
     * Created only when [createMaskBitmap8] is set to true.
     */
    var maskBitmap8: Bitmap? = null
        private set

    /**
     * Passed unchanged to TextureUtil.createTexture; Builder sets it to Color.TRANSPARENT for the
     * night view.
     */
    var transparentPixelColor = 0xFFFFFF

    private var cleanAlphaForFirstPixelRow = false

    var createMaskBitmap8 = false

    init {
        this.texture = texture
        name = "PhotoTextureLoadTask, url=" + landscapeViewInfo.landscapeInfo.id
        texture.name = name
        this.userCanRetryAfterError = true
    }

    /**
     * Set true to clean alpha in the first row of the image.
     */
    fun setCleanAlphaForFirstPixelRow(cleanAlphaForFirstPixelRow: Boolean) {
        this.cleanAlphaForFirstPixelRow = cleanAlphaForFirstPixelRow
    }

    private fun load() {
        // Closing zipFile in finally runs on every exit path of loadBitmaps, including early error
        // returns.
        Thread { try { this.loadBitmaps() } finally { zipFile?.close() } }
            .start()
    }

    private fun loadBitmaps() {
        var error: RsError

        val landscapeInfo = landscapeViewInfo.landscapeInfo
        try {
            // A content URL wins over an assets URL; only when neither matches is the local path
            // read from disk.
            if (LandscapeInfo.isContentUrl(landscapeInfo.id)) {
                this.isContentUrl = true
            } else {
                if (LandscapeInfo.isAssetsUrl(landscapeInfo.id)) {
                    this.isAssetsUrl = true
                } else {
                    val landscapeLocalPath = landscapeInfo.getLocalPath()
                    val file = File(landscapeLocalPath)
                    if (file.isFile) {
                        if (!file.exists()) {
                            error = RsError("error", "file NOT found $landscapeLocalPath")
                            this.onBitmapsThreadError(error)
                            return
                        }
                        // Remembered so openInputStream reads entries from the archive instead of
                        // from landscapeDir.
                        zipFile = ZipFile(file.absolutePath)
                    } else {
                        landscapeDir = file
                    }
                }
            }
        } catch (e: FileNotFoundException) {
            this.onBitmapsThreadError(RsError("error", Localization.translate("Error"), e.message))
            return
        } catch (e: IOException) {
            this.onBitmapsThreadError(RsError("error", Localization.translate("Error"), e.message))
            return
        }

        sampleSize = 1
        var inputStream: InputStream? = null
        try {
            // The bounds probe always reads "photo.jpg", even when readPhoto later opens an
            // id-prefixed file name.
            inputStream = openInputStream("photo.jpg")
            if (inputStream == null) {
                error = RsError("error", "Can't open photo.jpg")
                this.onBitmapsThreadError(error)
                return
            }
            val options = BitmapFactory.Options()
            // Reads only the image header for outWidth; no pixel memory is allocated by this
            // decode.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeStream(inputStream, null, options)
            IoUtils.closeSilently(inputStream)
            val screenWidth = DeviceInfo.screenWidth()
            val screenHeight = DeviceInfo.screenHeight()
            var displayOffset = Math.max(screenWidth, screenHeight)
            // Example: a 4096-pixel-wide photo on a 1920x1080 screen gives floor(4096 / 1920) = 2
            // before rounding to a power of two.
            sampleSize = floor((options.outWidth.toFloat() / displayOffset).toDouble()).toInt()

            sampleSize = Assertions.nearestPower2(sampleSize)
        } catch (e: IOException) {
            IoUtils.closeSilently(inputStream)
            error = RsError("error", Localization.translate("Error"), e.message)
            this.onBitmapsThreadError(error)
            return
        } catch (e: IllegalArgumentException) {
            error = RsError("error", Localization.translate("Error"), e.message)
            this.onBitmapsThreadError(error)
            return
        }

        // Retry loop. Each OutOfMemoryError doubles the sample size, so a start of 2 tries 2, 4, 8
        // and 16, then leaves with 32.
        while (sampleSize <= MAX_SAMPLE_SIZE) {
            try {
                pictureBitmap = this.readPhoto()
                Assertions.assertNotNull(pictureBitmap, "Can't load bitmap")
                if (pictureBitmap == null) {
                    Log2.warning("Can't load bitmap")
                    error = RsError("error", "Can't load landscape")
                    onBitmapsThreadError(error)
                    return
                }
                // Recycles any mask left over before a new one is read for this attempt.
                maskBitmap?.let { it.recycle() }
                maskBitmap = this.readMask(pictureBitmap!!, 0)

                val bitmap = this.renderLandscapeBitmap()

                // createTexture copies the pixels into rsBitmap, so the composed bitmap can be
                // recycled right after.
                rsBitmap = TextureUtil.createTexture(bitmap, checkNotNull(name), this.transparentPixelColor)

                bitmap.recycle()
                // The finally block still runs on this break and recycles pictureBitmap and
                // maskBitmap.
                break
            } catch (e: IOException) {
                error = RsError("error", Localization.translate("Error"), e.message)
                this.onBitmapsThreadError(error)
                return
            } catch (e: OutOfMemoryError) {
                // if exception is caused by decoding we will try again with higher sample size
            } finally {
                // and bitmaps will be recycled from finally block anyway
                this.recycleBitmaps()
            }

            sampleSize *= 2
        }

        // Reached only after the loop ran out of sample sizes; a successful break leaves
        // sampleSize at or below the limit.
        if (sampleSize > MAX_SAMPLE_SIZE) {
            error = RsError("error", Localization.translate("Landscape load error"))
            this.onBitmapsThreadError(error)
            return
        }

        if (cleanAlphaForFirstPixelRow) {
            // The first rsBitmap.width * 4 bytes form the first pixel row. Absolute put calls
            // leave the buffer position unchanged.
            val buffer = checkNotNull(checkNotNull(rsBitmap).getBuffer()) as java.nio.ByteBuffer
            val stride = rsBitmap!!.width
            // Four bytes a pixel in the bitmap's buffer.
            for (i in 0 until stride * 4) {
                buffer.put(i, 0)
            }
        }

        this.onBitmapsThreadSuccess()
    }

    /**
     * Errors found on the loader thread are posted so that errorFinish always runs on the
     * controller thread.
     */
    private fun onBitmapsThreadError(error: RsError) {
        threadController.post(object : Task2 {
            override fun run() {
                // Both the error and the success path decrement this counter when the posted task
                // runs.
                Log2.pendingCount += -1L
                this@PhotoTextureLoadTask.errorFinish(error)
            }
        })
    }

    /**
     * If the task has already finished, for example through cancellation, the fresh bitmaps are
     * discarded. rsBitmap is also released unless the task had succeeded.
     */
    private fun onBitmapsThreadSuccess() {
        if (threadController.isCurrentThread) {
            if (this.isFinished) {
                this.recycleBitmaps()
                if (!this.isSuccess) this.releaseBitmap()
            }
            return
        }
        threadController.post(object : Task2 {
            override fun run() {
                Log2.pendingCount += -1L
                if (this@PhotoTextureLoadTask.isFinished) {
                    this@PhotoTextureLoadTask.recycleBitmaps()
                    if (!this@PhotoTextureLoadTask.isSuccess) this@PhotoTextureLoadTask.releaseBitmap()
                    return
                }
                this@PhotoTextureLoadTask.finish()
            }
        })
    }

    private fun openInputStream(fileName: String): InputStream? {
        val context = AppContext.instance.context
        if (isContentUrl) {
            val url = landscapeViewInfo.landscapeInfo.id
            // A content URI is read as a zip stream. Entries are scanned in order, and the stream
            // is returned positioned at the first entry with a matching name.
            var stream = context.getContentResolver().openInputStream(Uri.parse(url))
            val zis = ZipInputStream(stream)
            var ze: ZipEntry?
            while ((zis.getNextEntry().also { ze = it }) != null) {
                if (ze!!.name == fileName) {
                    // The returned ZipInputStream does not support mark and reset, which is why
                    // readMask wraps streams in BufferedInputStream.
                    return zis
                }
            }
            // No entry matched, so the stream is closed and null signals a missing file.
            zis.close()
            return null
        }

        if (isAssetsUrl) {
            val path = landscapeViewInfo.landscapeInfo.getLocalPath() + "/" + fileName
            val assetManager = AppContextHolder.context.assets
            // Asset paths are built from the local path plus the file name.
            return assetManager.open(path)
        }
        if (zipFile == null) {
            val f = File(landscapeDir, fileName)
            // Missing files give null rather than an exception, and callers treat null as "not
            // present".
            return if (f.exists()) FileInputStream(f) else null
        } else {
            val z = zipFile!!.getEntry(fileName)
            return if (z != null) zipFile!!.getInputStream(z) else null
        }
    }

    @Throws(IOException::class)
    private fun readPhoto(): Bitmap? {
        var photoBitmap: Bitmap? = null
        val options = BitmapFactory.Options()
        options.inSampleSize = sampleSize
        options.inMutable = true

        try {
            var fileName = "photo.jpg"
            val id = landscapeViewInfo.id
            if (id != null) {
                // Views with an id use their own prefixed files, for example "<id>_photo.jpg".
                fileName = id + "_photo.jpg"
            }
            val inputStream =
                this.openInputStream(fileName) ?: throw IOException("Error opening stream for $fileName")


            val bytes = FileUtils.readBytes(inputStream)
            inputStream.close()

            val orientation = ExifUtils.getRotation(ByteArrayInputStream(bytes))

            photoBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            if (photoBitmap == null) {
                // A file that cannot be decoded is deleted (directory layout only) before the
                // IOException ends the load.
                this.removeBrokenFile(fileName)
                throw IOException("Can't load photo")
            }

            return BitmapUtils.rotate(photoBitmap, orientation)
        } catch (oom: OutOfMemoryError) {
            // Frees the partial bitmap before rethrowing, so the retry loop starts its next
            // attempt with that memory released.
            if (photoBitmap != null) photoBitmap.recycle()
            throw oom
        }
    }

    private fun recycleBitmaps() {
        pictureBitmap?.recycle()
        pictureBitmap = null

        maskBitmap?.recycle()
        maskBitmap = null
    }

    private fun releaseBitmap() {
        // Releases the native texture data under the task's name.
        if (rsBitmap != null) rsBitmap!!.release(checkNotNull(name))
        rsBitmap = null
    }

    override fun doRetry(isTaskInQueue: Boolean) {
        this.load()
    }

    override fun doStart() {
        // Requests a frame from the renderer's GL surface view before the background load begins.
        val renderer = texture.textureManager.renderer as GlRenderer
        val renderState = renderer.glSurfaceView
        renderState.requestRender()
        this.load()
    }

    private fun removeBrokenFile(fileName: String) {
        // Entries inside a zip archive are never deleted; only files in landscapeDir are removed.
        if (zipFile != null) return
        val file = File(landscapeDir, fileName)
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * Cuts the mask out of the photo and optionally softens the cut edges. The returned bitmap is
     * owned by the caller.
     */
    private fun renderLandscapeBitmap(): Bitmap {
        val landscapeInfo = landscapeViewInfo.landscapeInfo

        var resultBitmap = checkNotNull(pictureBitmap)
        val landscapeLocalPath = landscapeInfo.getLocalPath()
        if (resultBitmap.width <= 0 || resultBitmap.height <= 0) {
            throw IllegalStateException(
                "Unexpected bitmap dimensions, width=" + resultBitmap.width
                    + ", height=" + resultBitmap.height
                    + ", landscapeLocalPath=" + landscapeLocalPath
            )
        }
        if (maskBitmap == null) {
            // Without a mask the photo itself is returned unchanged.
            return resultBitmap
        }

        resultBitmap.setHasAlpha(true)
        val maskBitmap = this.maskBitmap!!
        var blurRadius = landscapeViewInfo.manifest.maskBlurRadius
        val isBlurRequired = !java.lang.Float.isNaN(blurRadius) && blurRadius > 0f
        var blurredMaskBitmap = maskBitmap
        if (isBlurRequired) {
            // Maps the manifest value to a pixel radius; for example 0.5 becomes 24 * 0.5 + 1 =
            // 13.
            blurRadius = 24f * blurRadius + 1f
            val blurScale = landscapeViewInfo.manifest.maskBlurScale
            Log2.debug("PhotoTextureLoadTask", "renderLandscapeBitmap: blurRadius=%f, scale=%f", blurRadius, blurScale)
            val blurUtil = BlurUtil(AppContext.instance.context)
            blurredMaskBitmap = blurUtil.blurWithSampling(maskBitmap, blurRadius, blurScale)
            blurUtil.dispose()
        }
        if (DebugFlags.isDebug && isBlurRequired) {
            // In debug builds with blur enabled, a second BlurUtil is created and disposed only so
            // that any exception it throws reaches ErrorReporter, tagged with the CPU
            // architecture.
            try {
                // try to get debug exception
                val tmp = BlurUtil(AppContext.instance.context)
                tmp.dispose()
            } catch (e: Exception) {
                val ec = ErrorReporter.Companion
                ec.setCustomKey("os.arch", System.getProperty("os.arch"))
                ec.logException(e)
            }
        }
        var canvas = Canvas()
        canvas.setBitmap(resultBitmap)
        var paint = Paint()
        val mode = PorterDuff.Mode.DST_OUT
        // DST_OUT keeps the photo's colours and scales its alpha by one minus the mask alpha, so
        // opaque mask pixels become transparent in the photo.
        paint.setXfermode(PorterDuffXfermode(mode))
        canvas.drawBitmap(blurredMaskBitmap, 0f, 0f, paint)
        if (isBlurRequired) {
            // The blurred copy is a separate bitmap only when blur ran; otherwise it is the mask
            // itself, which is recycled below.
            blurredMaskBitmap.recycle()
        }

        if (createMaskBitmap8) {
            // Must run before the mask is recycled on the next line.
            maskBitmap8 = maskBitmap.extractAlpha()
        }

        maskBitmap.recycle()
        this.maskBitmap = null

        if (landscapeViewInfo.manifest.isOutlineBlurRequired()) {
            // Halving and scaling back up with filtering gives a blurred copy. Example: a 1001x600
            // photo shrinks to 500x300 and returns to 1001x600.
            val scale = 0.5f
            val w = (resultBitmap.width * scale).toInt()
            val h = (resultBitmap.height * scale).toInt()
            var blur1: Bitmap? = null
            var blur2: Bitmap? = null
            var result: Bitmap
            try {
                blur1 = Bitmap.createScaledBitmap(resultBitmap, w, h, true)
                if (blur1 == null) {
                    val ec = ErrorReporter.Companion
                    ec.setCustomKey("landscapeId", landscapeViewInfo.landscapeInfo.id)
                    // A null scaled bitmap is turned into an OutOfMemoryError, so the retry loop
                    // tries again with a larger sample size.
                    throw OutOfMemoryError("blur1 is null")
                }
                blur2 = Bitmap.createScaledBitmap(blur1, resultBitmap.width, resultBitmap.height, true)
                if (blur2 == null) {
                    val ec = ErrorReporter.Companion
                    ec.setCustomKey("landscapeId", landscapeViewInfo.landscapeInfo.id)
                    throw OutOfMemoryError("blur2 is null")
                }
            } catch (oom: OutOfMemoryError) {
                if (blur1 != null) blur1.recycle()
                throw oom
            }
            if (blur1 != null) blur1.recycle()
            result = blur2!!
            canvas = Canvas()
            paint = Paint()
            canvas.setBitmap(result)
            // SRC_ATOP draws the sharp photo only where the blurred copy has alpha, and keeps the
            // blurred copy's alpha. Cut edges fade out, and transparent holes show the blurred
            // pixels.
            paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP))
            canvas.drawBitmap(resultBitmap, 0f, 0f, paint)

            resultBitmap.recycle()
            resultBitmap = result
        }
        // Clearing the field stops recycleBitmaps in loadBitmaps from recycling the bitmap that is
        // being returned.
        this.pictureBitmap = null
        return resultBitmap
    }

    @Throws(IOException::class)
    fun readMask(photo: Bitmap, orientation: Int): Bitmap? {
        var maskBitmap: Bitmap? = null
        var stream: InputStream? = null
        try {
            var fileName = "mask.png"
            val id = landscapeViewInfo.id
            if (id != null) {
                fileName = id + "_mask.png"
            }
            try {
                stream = this.openInputStream(fileName)
            } catch (e: FileNotFoundException) {
                // null result means that file not found
                return null
            }
            if (stream == null) {
                // null result means that file not found
                return null
            }

            val opt = BitmapFactory.Options()
            opt.inJustDecodeBounds = true
            if (!stream.markSupported()) {
                // Wrapping guarantees mark and reset, so the header probe and the real decode can
                // share one stream.
                stream = BufferedInputStream(stream)
            }
            // The mark limit is the byte count available right now; resetStream reopens the file
            // if reset fails.
            stream.mark(stream.available())
            BitmapFactory.decodeStream(stream, null, opt)
            val maskWidth = opt.outWidth
            val maskHeight = opt.outHeight
            stream = this.resetStream(stream, fileName)
            var scale: Float
            val opt2 = BitmapFactory.Options()
            // A mask smaller than the photo is decoded in full and scaled up. Example: a 1024-wide
            // mask on a 2048-wide photo gives scale 2.
            if (maskHeight < photo.height || maskWidth < photo.width) {
                opt2.inSampleSize = 1
                scale = photo.width.toFloat() / maskWidth
            } else {
                scale = 1.0f
                // A larger mask is subsampled instead. Example: 3000 / 1024 rounds to 3, and
                // floor(log2 3) gives inSampleSize 2, so the decoded mask is 1500 wide.
                opt2.inSampleSize = toNearestPower2(
                    Math.round(
                        (maskWidth.toFloat() / photo.width)
                    ),
                    false
                )
            }

            stream = this.resetStream(stream, fileName)
            maskBitmap = BitmapFactory.decodeStream(stream, null, opt2)
            if (maskBitmap == null) {
                this.removeBrokenFile(fileName)
                val landscapeInfo = landscapeViewInfo.landscapeInfo
                var msg = ("BitmapFactory.decodeStream() produced null, inputStream="
                        + stream + ", opt=" + opt2
                        + ", landscape.url=" + landscapeInfo.id)
                Log2.event("mask_decode_error", "url=" + landscapeInfo.id)
                val error = RsError(
                    "error", Localization.translate("Landscape load error"),
                    msg
                )
                // The decode failure is reported here, and null is returned to loadBitmaps.
                this.onBitmapsThreadError(error)
                return null
            }

            // loadBitmaps passes orientation 0, so in that path a transform happens only when the
            // mask needs scaling up.
            if (orientation != 0 || scale > 1) {
                try {
                    val matrix = Matrix()
                    matrix.setRotate(orientation.toFloat())
                    matrix.postScale(scale, scale)
                    val transformedBitmap = Bitmap.createBitmap(
                        maskBitmap,
                        0,
                        0,
                        maskBitmap.width,
                        maskBitmap.height,
                        matrix,
                        false
                    )
                    maskBitmap.recycle()
                    maskBitmap = transformedBitmap
                } catch (npe: NullPointerException) {
                    val freeMemorySize = DeviceUtils.getAvailableMemoryMb()
                    val screenSize = DisplayUtils.getScreenSize(AppContext.instance.context)
                    val width = screenSize[0]
                    val height = screenSize[1]

                    var sampleSizeString = String.format("sampleSize: %d", sampleSize)
                    var photoSizeString = String.format("photo: w=%d, h=%d", photo.width, photo.height)
                    var maskSizeString = String.format("mask: w=%d, h=%d", maskBitmap!!.width, maskBitmap.height)
                    var orientationString = String.format("orientation: %d", orientation)
                    var screenSizeString = "display: w=${width}h=$height"
                    var availableMemoryString = "available memory: $freeMemorySize"
                    var msg = (availableMemoryString + ";" + screenSizeString + ";"
                            + sampleSizeString + ";" + photoSizeString + ";"
                            + maskSizeString + ";" + orientationString + ";")
                    Log2.event("NPE in readMask 2", msg)
                    // Logs memory, screen and bitmap sizes, then rethrows as OutOfMemoryError so
                    // loadBitmaps retries with a larger sample size.
                    throw OutOfMemoryError("NPE in read mask")
                }
            }
        } catch (oom: OutOfMemoryError) {
            if (maskBitmap != null) maskBitmap!!.recycle()
            // will be reproduced in the upper catch block
            throw oom
        } catch (e: IllegalArgumentException) {
            val error = RsError("error", Localization.translate("Landscape load error"), e.message)
            // After reporting the error, execution falls through to return whatever maskBitmap
            // holds.
            this.onBitmapsThreadError(error)
        } finally {
            // Closes the mask stream on every exit, including early returns and rethrown errors.
            IoUtils.closeSilently(stream)
        }

        return maskBitmap
    }

    @Throws(IOException::class)
    private fun resetStream(`is`: InputStream, fileName: String): InputStream {
        var `is` = `is`
        try {
            `is`.reset()
        } catch (e: IOException) {
            IoUtils.closeSilently(`is`)
            `is` = checkNotNull(this.openInputStream(fileName))
        }
        return `is`
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // A cancelled or failed task frees its texture data. On success, ownership moves to the
        // texture and the field is cleared so it is not released later.
        if (this.isCancelled || this.error != null) {
            this.releaseBitmap()
        } else {
            val art = texture as BitmapTexture
            art.setRsBitmapAndResetPath(checkNotNull(rsBitmap))
            rsBitmap = null
            art.sampleSize = sampleSize
        }
    }

    /**
     * Builds tasks for the texture queue and applies the per-view settings at creation.
     */
    class Builder : BaseTextureTask.Builder {
        private val texture: BitmapTexture
        private val landscapeViewInfo: LandscapeViewInfo

        /**
         * tells to clean alpha of the first pixel row
         */
        var cleanAlphaForFirstPixelRow: Boolean = false

        constructor(texture: BitmapTexture, landscapeViewInfo: LandscapeViewInfo) {
            this.texture = texture
            this.landscapeViewInfo = landscapeViewInfo
        }

        override fun create(): BaseTextureTask {
            val task = PhotoTextureLoadTask(texture, landscapeViewInfo)
            if (LandscapeViewInfo.ID_NIGHT == landscapeViewInfo.id) {
                // The night view uses transparent black in place of the default 0xFFFFFF.
                task.transparentPixelColor = Color.TRANSPARENT
            }
            task.setCleanAlphaForFirstPixelRow(this.cleanAlphaForFirstPixelRow)
            return task
        }
    }

    companion object {
        /**
         * Upper bound for the retry loop in loadBitmaps; exceeding it ends the load with an error.
         */
        const val MAX_SAMPLE_SIZE: Int = 16

        private const val BLUR_FACTOR = 2

        /**
         * Rounds to a power of two via log base 2. Example: 5 becomes 8 when rounding up and 4
         * when rounding down; zero or negative values give 1.
         */
        fun toNearestPower2(value: Int, isUpperLimit: Boolean): Int {
            if (value <= 0) return 1
            var n = value.toDouble()
            n = ln(n) / ln(2.0) // java doesn't have log2, log always has base e (Napier)
            n = if (isUpperLimit) ceil(n) else floor(n)
            return 2.0.pow(n).toInt()
        }
    }
}
