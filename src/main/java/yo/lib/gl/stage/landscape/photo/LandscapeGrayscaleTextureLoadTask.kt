/*
 * Loads one image of a landscape as a single-channel texture. Decoding runs on a background
 * thread, and the result is handed back through threadController. doStart and doRetry both call
 * load, which starts a thread running loadBitmaps. loadBitmaps picks the source (a zip behind a
 * content URI, app assets, a local zip archive or a directory) and reads the image bounds to
 * choose a sample size. It then decodes, doubling the sample size after each OutOfMemoryError
 * until it passes 16. The bitmap becomes a ByteBufferTexture and is recycled, and doFinish
 * attaches that texture to bitmapTexture.
 */
package yo.lib.gl.stage.landscape.photo

import app.util.IndexUtil
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import imaging.BitmapUtil
import app.config2.AppContextHolder
import app.config2.ErrorReporter
import app.config2.Task2
import app.device2.Assertions
import app.i18n.Localization
import core.AppContext
import app.device.DeviceInfo
import app.config2.Log2
import rs.lib.android.bitmap.ByteBufferTexture
import rs.lib.android.bitmap.TextureUtil
import rs.lib.android.pixi.BitmapTexture
import rs.lib.mp.RsError
import rs.lib.mp.pixi.BaseTextureTask
import rs.lib.task2.TaskEvent
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.utils.ExifUtils
import yo.lib.utils.IoUtils
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.math.floor

/**
 * startSampleSize is a lower bound on the decode sample size; the Builder sets it only when it is
 * nonzero.
 */
class LandscapeGrayscaleTextureLoadTask(val bitmapTexture: BitmapTexture, private val landscapeInfo: LandscapeInfo, private val fileName: String) : BaseTextureTask() {

    /**
     * The source flags, zipFile and landscapeDir are set by the worker thread before any stream is
     * opened, and openInputStream reads them to pick the source.
     */
    private var isContentUrl: Boolean = false
    private var bitmap: Bitmap? = null
    private var zipFile: ZipFile? = null
    /**
     * This is the current BitmapFactory inSampleSize, and doFinish copies its final value to the
     * texture.
     */
    private var sampleSize = 0
    var startSampleSize = 0
    private var landscapeDir: File? = null
    /**
     * This holds the channel texture built from the decoded bitmap, and it outlives the bitmap,
     * which is recycled right after conversion.
     */
    private var rsBitmap: ByteBufferTexture? = null
    private var isAssetsUrl = false

    init {
        texture = bitmapTexture
        name = "DepthTextureLoadTask, url=" + landscapeInfo.id + "/" + fileName
        bitmapTexture.name = name
        // A retry after an error calls doRetry, which reloads from scratch on a new thread.
        userCanRetryAfterError = true
    }

    private fun load() {
        val filePath = landscapeInfo.getLocalPath() + "/" + fileName
        val file = File(filePath)
        if (file.isFile && !file.exists()) {
            errorFinish(RsError("error", "file missing"))
            return
        }
        // The zip archive opened by loadBitmaps is closed when the thread ends, whether loading
        // succeeded or failed.
        Thread { try { loadBitmaps() } finally { zipFile?.close() } }.start()
    }

    /**
     * Executed in a separate thread.
     */
    private fun loadBitmaps() {
        val partId = landscapeInfo.id ?: throw IllegalStateException("Required value was null.")
        try {
            // A content URL is read as a zip stream from the content resolver, and an assets URL
            // is read from app assets. Otherwise the local path is either a zip archive or a plain
            // directory.
            if (LandscapeInfo.isContentUrl(partId)) {
                isContentUrl = true
            } else if (LandscapeInfo.isAssetsUrl(partId)) {
                isAssetsUrl = true
            } else {
                val headPath = landscapeInfo.getLocalPath() ?: throw IllegalStateException("Required value was null.")
                val file = File(headPath)
                if (file.isFile) {
                    if (!file.exists()) {
                        onBitmapsThreadError(RsError("error", "file NOT found $headPath"))
                        return
                    }
                    val archivePath = file.absolutePath
                    zipFile = ZipFile(archivePath)
                } else {
                    landscapeDir = file
                }
            }
        } catch (e: FileNotFoundException) {
            onBitmapsThreadError(RsError("error", Localization.translate("Error"), e.message))
            return
        } catch (e: IOException) {
            onBitmapsThreadError(RsError("error", Localization.translate("Error"), e.message))
            return
        }

        sampleSize = 1
        var stream: InputStream? = null
        try {
            stream = openInputStream(fileName)
            if (stream == null) {
                val errorMessage = "Can't open $fileName"
                onBitmapsThreadError(RsError("error", errorMessage))
                return
            }
            val options = BitmapFactory.Options()
            // This pass fills only outWidth and outHeight without allocating pixels, so the stream
            // is closed and reopened later for the real decode.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeStream(stream, null, options)
            IoUtils.closeSilently(stream)
            val screenWidth = DeviceInfo.screenWidth()
            val screenHeight = DeviceInfo.screenHeight()
            val scaleFactor = IndexUtil.scaleFactor(screenWidth, screenHeight)

            // Sample size that fits the image width to the device screen
            val scaledWidth = floor(options.outWidth.toFloat() / scaleFactor).toInt()
            // The sample size is the larger of the rounded scaled width and startSampleSize, so a
            // caller can force a coarser first attempt.
            sampleSize = Math.max(Assertions.roundToPowerOfTwo(scaledWidth), startSampleSize)
        } catch (e: IOException) {
            IoUtils.closeSilently(stream)
            onBitmapsThreadError(RsError("error", Localization.translate("Error"), e.message))
            return
        }

        // Sample sizes double on each pass. Starting at 4, the attempts use 4, 8 and 16, and the
        // next doubling to 32 ends the loop with an error.
        while (true) {
            if (sampleSize > 16) {
                // not loaded even at 1/16 scale
                break
            }
            try {
                bitmap = readBitmap()
                if (bitmap == null) {
                    ErrorReporter.log.put("landscapeId", partId)
                    ErrorReporter.log.error(IllegalStateException("Can't load landscape image"))
                    onBitmapsThreadError(RsError("error", "Can't load landscape"))
                    return
                } else if (bitmap!!.isRecycled) {
                    ErrorReporter.log.put("landscapeId", partId)
                    ErrorReporter.log.putBoolean("cancelled", isCancelled)
                    ErrorReporter.log.putBoolean("disposed", isDisposed)
                    ErrorReporter.log.error(IllegalStateException("Bitmap recycled"))
                    return
                } else {
                    // An ALPHA_8 bitmap keeps its data only in the alpha channel, and every other
                    // config takes the red channel.
                    val channel = if (bitmap!!.config == Bitmap.Config.ALPHA_8) TextureUtil.getAlphaChannelId() else TextureUtil.getRedChannelId()
                    rsBitmap = TextureUtil.createChannelTexture(bitmap!!, channel, name)
                    break
                }
            } catch (e: IOException) {
                onBitmapsThreadError(RsError("error", Localization.translate("Error"), e.message))
                return
            } catch (e: OutOfMemoryError) {
                // retry with a bigger sample size
            } finally {
                // This runs on every pass, including success, so the Bitmap is freed once its
                // channel has been copied into rsBitmap.
                recycleBitmaps()
            }
            sampleSize *= 2
        }
        if (sampleSize > 16) {
            onBitmapsThreadError(RsError("error", "Can't load landscape"))
            return
        }
        onBitmapsThreadSuccess()
    }

    /**
     * Executed in a separate thread.
     */
    private fun onBitmapsThreadError(error: RsError) {
        threadController.post(object : Task2 {
            override fun run() {
                // The error is reported only if the task is still live and has no error yet.
                // Otherwise any texture already built is released so it does not leak.
                val canBeRetrieved = !(isCancelled ||
                        this@LandscapeGrayscaleTextureLoadTask.error != null)
                if (canBeRetrieved) {
                    Log2.pendingCount -= 1
                    errorFinish(error)
                } else {
                    rsBitmap?.release(name ?: throw IllegalStateException("Required value was null."))
                    rsBitmap = null
                    recycleBitmaps()
                }
            }
        })
    }

    /**
     * Executed in a separate thread
     */
    private fun onBitmapsThreadSuccess() {
        // Once the controller is shut down, nothing is posted, so the task never finishes from
        // this path.
        if (threadController.isShutdown) {
            return
        }
        threadController.post(object : Task2 {
            override fun run() {
                // A cancel that lands after decoding discards the texture here instead of passing
                // it to doFinish.
                if (isCancelled) {
                    rsBitmap?.release(name ?: throw IllegalStateException("Required value was null."))
                    rsBitmap = null
                    recycleBitmaps()
                    return
                }
                Log2.pendingCount -= 1
                finish()
            }
        })
    }

    private fun openInputStream(path: String): InputStream? {
        val context = AppContext.Instance.current().context()
        if (isContentUrl) {
            val contentResolver = context.contentResolver
            val inputStream = contentResolver.openInputStream(Uri.parse(landscapeInfo.id))
            // Each call rescans the archive from its start and returns the stream positioned at
            // the entry whose name equals path. If no entry matches, the stream is closed and null
            // is returned.
            val zipStream = ZipInputStream(inputStream)
            var zipEntry: ZipEntry?
            do {
                zipEntry = zipStream.nextEntry
                if (zipEntry == null) {
                    zipStream.close()
                    return null
                }
            } while (zipEntry.name != path)
            return zipStream
        }
        if (isAssetsUrl) {
            val assetPath = landscapeInfo.getLocalPath() + "/" + path
            return AppContextHolder.INSTANCE.appContext().assets.open(assetPath)
        }
        val archive = zipFile
        // A null result here means the entry or the file is missing, and callers treat that as
        // "can't open".
        return if (archive == null) {
            val file = File(landscapeDir, path)
            if (file.exists()) {
                FileInputStream(file)
            } else {
                null
            }
        } else {
            val entry = archive.getEntry(path) ?: return null
            archive.getInputStream(entry)
        }
    }

    private fun readBitmap(): Bitmap? {
        val options = BitmapFactory.Options()
        options.inSampleSize = sampleSize
        options.inMutable = true
        var bitmap: Bitmap? = null
        var stream: InputStream? = null
        try {
            stream = openInputStream(fileName)
            checkNotNull(stream)
            // ExifUtils reads from the stream before decoding, so the stream is wrapped in a
            // buffered one to give resetStream a chance to rewind instead of reopening.
            if (!stream.markSupported()) {
                stream = BufferedInputStream(stream)
            }
            val degrees = ExifUtils.getRotation(stream)
            stream = resetStream(stream, fileName)
            bitmap = BitmapFactory.decodeStream(stream, null, options)
            // A decode that returns null counts as a corrupt file. It is deleted, and the
            // IOException makes loadBitmaps fail without retrying.
            if (bitmap == null) {
                removeBrokenFile()
                throw IOException("Can't load photo")
            }
            return BitmapUtil.rotate(bitmap, degrees)
        } catch (e: OutOfMemoryError) {
            // With no bitmap decoded, the error propagates so loadBitmaps retries with a larger
            // sample size. If the error happens after decoding (during rotation), the bitmap is
            // freed and null is returned, which loadBitmaps reports as a load failure.
            if (bitmap == null) {
                throw e
            }
            bitmap.recycle()
            rsBitmap?.release(name ?: throw IllegalStateException("Required value was null."))
            ErrorReporter.log.put("landscapeId", landscapeInfo.id)
            ErrorReporter.log.error(e)
        } finally {
            IoUtils.closeSilently(stream)
        }
        return null
    }

    private fun recycleBitmaps() {
        val b = bitmap
        if (b != null) {
            b.recycle()
            bitmap = null
        }
    }

    private fun removeBrokenFile() {
        // Only files in a directory are deleted, and entries inside a zip archive are left alone.
        if (zipFile != null) {
            return
        }
        val file = File(landscapeDir, fileName)
        if (file.exists()) {
            file.delete()
        }
    }

    private fun resetStream(stream: InputStream?, path: String): InputStream? {
        var newStream = stream
        try {
            // This rewinds to the mark if the stream supports it. On failure, a fresh stream is
            // opened on the same path, which may return null.
            newStream!!.reset()
        } catch (e: IOException) {
            IoUtils.closeSilently(stream)
            newStream = openInputStream(path)
        }
        return newStream
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // After a cancel or an error, rsBitmap has already been released or was never set, so
        // nothing is attached.
        if (isCancelled || error != null) return
        bitmapTexture.setRsBitmapAndResetPath(checkNotNull(rsBitmap))
        texture.sampleSize = sampleSize
    }

    override fun doRetry(rerun: Boolean) {
        load()
    }

    override fun doStart() {
        load()
    }

    class Builder(texture: BitmapTexture, private val landscapeInfo: LandscapeInfo, private val fileName: String) : BaseTextureTask.Builder() {

        private val texture: BitmapTexture = texture
        var startSampleSize = 0

        /**
         * create returns a new task each time and copies startSampleSize only when it differs from
         * the default 0.
         */
        public override fun create(): BaseTextureTask {
            val result = LandscapeGrayscaleTextureLoadTask(texture, landscapeInfo, fileName)
            if (startSampleSize != 0) result.startSampleSize = startSampleSize
            return result
        }
    }
}
