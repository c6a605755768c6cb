/*
 * Loads the cover bitmap for a landscape list item and announces it through coverBitmap, with
 * isLoading set while work runs. loadPhoto picks one of three paths. Remote landscapes first
 * download "photo.jpg" with a FileDownloadTask and then load the local copy. Native landscapes
 * fetch a cover image over HTTP and resize it to the screen. Local landscape archives are unzipped
 * and decoded on the IO dispatcher. Zip decoding first reads only the image bounds, then decodes
 * with a sample size based on the screen, and then applies EXIF rotation. dispose detaches
 * listeners, cancels the download and the coroutine scope, and must be called when the loader is
 * no longer needed.
 */
package actions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import app.actionmode.LandscapeViewItem
import app.bitmap.BitmapUtils
import app.config2.Log2
import core.AppContext
import app.coroutines2.ExceptionHandlers
import app.device2.DisplayUtils
import app.dialogs.getBitmap
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.event.Signal
import app.file.FileUtils
import app.image.LandscapeThumbnailHelper
import app.landscape.LandscapeCatalog
import com.squareup.picasso.Picasso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.file.FileDownloadTask
import rs.lib.mp.event.fromLambda
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.utils.ExifUtils
import yo.lib.utils.InputStreamHelper
import yo.lib.utils.IoUtils
import yo.lib.utils.stream.BitmapStreamProvider
import yo.lib.utils.stream.ZipEntryFileStreamProvider
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class LandscapeCoverImageLoader {
    /**
     * Holds the download in progress. It is non-null only from the start of the download until its
     * finish listener runs or dispose is called.
     */
    private var downloadTask: FileDownloadTask? = null
    val isLoading = ObservableValue(false)
    /**
     * Receives null whenever the cover could not be produced, so listeners can leave their loading
     * state.
     */
    val coverBitmap = Signal<Bitmap?>()
    /**
     * Results are dispatched on the main dispatcher, and uncaught coroutine errors go to the
     * shared exception handler.
     */
    private val scope = CoroutineScope(ExceptionHandlers.exceptionHandler + Dispatchers.Main)
    private val context: Context = AppContext.Instance.get().getContext()

    /**
     * Returns null when the archive or its photo entry is missing. Otherwise it applies the
     * rotation of the manifest's default view, if one is set.
     */
    private fun decodeCover(item: LandscapeViewItem): Bitmap? {
        val bitmap = decodeUri(item.landscapeId) ?: return null

        val rotation = item.landscapeInfo?.manifest?.defaultView?.rotation ?: 0
        if (rotation != 0) {
            val matrix = Matrix().apply { setRotate(rotation.toFloat()) }
            // The rotated copy replaces the source, which is recycled at once to free its pixel
            // memory.
            val bitmapCopy = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
            bitmap.recycle()
            return bitmapCopy
        }
        return bitmap
    }

    private fun loadPhotoIntoCard(url: String) {
        scope.launch {
            // A null result from getBitmap is still dispatched. isLoading was already cleared by
            // the download's finish listener.
            val bitmap = withContext(Dispatchers.IO) {
                getBitmap(Picasso.get().load(url))
            }
            coverBitmap.dispatch(bitmap)
        }
    }

    private fun decodeUri(s: String): Bitmap? {
        if (s.startsWith("content://")) {
            val uri = Uri.parse(s)
            val zipInputStream = InputStreamHelper.getInputStreamSafe(context, uri)
            if (zipInputStream == null) return null
            val zis = ZipInputStream(zipInputStream)
            val bitmap = try {
                decodeStreamProvider(ZipEntryFileStreamProvider(context, Uri.parse(s), "photo.jpg"))
            } finally {
                zis.close()
            }
            return bitmap
        }
        var path = s
        // Strips the scheme so the remainder can be used as a filesystem path.
        path = path.replace("file://", "")
        val file = File(path)
        if (!file.exists()) {
            return null
        }

        val zipFile = ZipFile(path)
        val entry = zipFile.getEntry("photo.jpg")
        // An archive without a "photo.jpg" entry gives null, and the ZipFile is still closed.
        if (entry == null) {
            zipFile.close()
            return null
        }
        val bitmap = try {
            decodeZipEntry(zipFile, entry)
        } finally {
            zipFile.close()
        }
        return bitmap
    }

    // Goes back to the mark, or reopens the entry when the stream can't be reset
    private fun rewindStream(stream: InputStream, zipFile: ZipFile, entry: ZipEntry): InputStream {
        return try {
            stream.reset()
            stream
        } catch (e: IOException) {
            IoUtils.closeSilently(stream)
            zipFile.getInputStream(entry)
        }
    }

    fun dispose() {
        // Listeners are removed before the task is cancelled, so cancelling cannot trigger a late
        // dispatch.
        coverBitmap.clear()
        downloadTask?.let {
            it.onFinishSignal.removeAll()
            it.cancel()
            downloadTask = null
        }
        scope.cancel()
        isLoading.removeAllListeners()
    }

    private fun downloadPhoto(item: LandscapeViewItem) {
        // Only one download may run at a time. A second loadPhoto for a remote item before the
        // first one finishes throws IllegalStateException.
        check(downloadTask == null)
        val task = PhotoLandscapeView.createFileDownloadTask(item.landscapeId, "photo.jpg")
        task.onFinishSignal.add(fromLambda {
            isLoading.set(false)
            downloadTask = null
            // On success, the downloaded file is decoded through Picasso using its local URI. On
            // failure, null is dispatched.
            if (task.isSuccess) {
                loadPhotoIntoCard(task.localUri.toString())
            } else {
                coverBitmap.dispatch(null)
            }
        })
        task.start()
        this.downloadTask = task
    }

    fun loadPhoto(item: LandscapeViewItem) {
        Log2.info("LandscapeCoverImageLoader", "loadPhoto: ${item.landscapeId}")
        isLoading.set(true)

        // Handle remote photo
        if (LandscapeInfo.isRemote(item.landscapeId)) {
            downloadPhoto(item)
            return
        }

        // Handle native photo
        if (LandscapeInfo.isNative(item.landscapeId)) {
            // Display metrics are read before the coroutine starts and are captured for the resize
            // on the IO thread.
            val displayMetrics = context.resources.displayMetrics
            scope.launch {
                val url = buildCoverUrl(item)
                val bitmap = withContext(Dispatchers.IO) {
                    var creator = Picasso.get().load(Uri.parse(url))
                    // A zero target dimension keeps the aspect ratio. Portrait screens fit by
                    // height, and landscape screens fit by width.
                    creator = if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
                        creator.resize(0, displayMetrics.heightPixels)
                    } else {
                        creator.resize(displayMetrics.widthPixels, 0)
                    }
                    getBitmap(creator)
                }
                isLoading.set(false)
                coverBitmap.dispatch(bitmap)
            }
            return
        }

        // Handle local landscape file
        val info = item.landscapeInfo
        // Without landscape info there is nothing local to decode, so loading ends right away with
        // a null cover.
        if (info == null) {
            isLoading.set(false)
            coverBitmap.dispatch(null)
            return
        }

        scope.launch {
            val bitmap = withContext(Dispatchers.IO) { decodeCover(item) }
            isLoading.set(false)
            coverBitmap.dispatch(bitmap)
        }
    }

    /**
     * The first pass sets inJustDecodeBounds, so only outWidth and outHeight are filled in. The
     * stream is then rewound for the real decode and rewound again for the EXIF read.
     */
    fun decodeZipEntry(zipFile: ZipFile, zipEntry: ZipEntry): Bitmap? {
        val inputStream = zipFile.getInputStream(zipEntry)
        var options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        val stream = if (inputStream.markSupported()) inputStream else BufferedInputStream(inputStream)
        // The mark allows a rewind after up to 1 MiB has been read. The header pass reading more
        // than that forces rewindStream to reopen the entry.
        stream.mark(1048576)
        BitmapFactory.decodeStream(stream, null, options)

        val screenSize = DisplayUtils.getScreenSize(AppContext.Instance.get().getContext())
        val screenWidth = screenSize[0]
        val screenHeight = screenSize[1]
        val oW = options.outWidth
        val oH = options.outHeight

        options = BitmapFactory.Options()
        // Compares the longer image side with the shorter screen side. For example, a 4000×3000
        // image on a 1080×1920 screen gives floor(4000 / 1080) = 3, which is then passed to
        // calculateSampleSize.
        val dO: Double = floor(max(oW, oH).toDouble() / min(screenWidth, screenHeight))
        options.inSampleSize = LandscapeThumbnailHelper.calculateSampleSize(dO.roundToInt())

        val r = rewindStream(stream, zipFile, zipEntry)
        val result = try {
            BitmapFactory.decodeStream(r, null, options)
        } catch (e: OutOfMemoryError) {
            throw IOException("Unable decode image")
        }
        if (result == null) {
            return null
        }
        val exifStream = rewindStream(r, zipFile, zipEntry)
        val rotation = ExifUtils.getRotation(exifStream)
        IoUtils.closeSilently(exifStream)
        return BitmapUtils.rotate(result, rotation)
    }

    fun decodeStreamProvider(streamProvider: BitmapStreamProvider): Bitmap? {
        // The whole stream is read into memory, so the bounds pass, the decode and the EXIF read
        // can each reuse the same bytes without rewinding.
        val inputStream = streamProvider.openStream()
        val bytes = FileUtils.readBytes(inputStream)
        var options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)

        val screenSize = DisplayUtils.getScreenSize(AppContext.Instance.get().getContext())
        val screenWidth = screenSize[0]
        val screenHeight = screenSize[1]
        val oW = options.outWidth
        val oH = options.outHeight

        options = BitmapFactory.Options()
        val dO: Double = floor(max(oW, oH).toDouble() / min(screenWidth, screenHeight))
        options.inSampleSize = LandscapeThumbnailHelper.calculateSampleSize(dO.roundToInt())

        val result = try {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        } catch (e: OutOfMemoryError) {
            throw IOException("Unable decode image")
        }
        if (result == null) {
            return null
        }
        // Rotation is read from a new stream over the same bytes, so it starts at the image
        // header.
        val rotation = ExifUtils.getRotation(bytes.inputStream())
        return BitmapUtils.rotate(result, rotation)
    }

    companion object {
        /**
         * Build cover URL for native landscape.
         * @param item The view item
         * @return URL string
         */
        fun buildCoverUrl(item: LandscapeViewItem): String {
            // The cover name comes from LandscapeCatalog.toLandscapeName applied to the landscape
            // id.
            return "http://appdata.landscapes.example/landscape/cover/${LandscapeCatalog.toLandscapeName(item.landscapeId)}.jpg"
        }
    }
}
