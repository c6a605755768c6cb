/*
 * Builds a JPEG thumbnail for a landscape from the "photo.jpg" entry of its zip archive, which is
 * reached either through a content Uri or a file path. createThumbnail stores the target size and
 * the source Uri in fields. loadPhotoFromUri then finds the entry and decodes it into the bitmap
 * field, through decodeScaledBitmap or the companion's decodeZipEntry, and createThumbnail
 * rotates, saves and releases that bitmap. Both decoders first read the image bounds, then pick a
 * power-of-two sample size by comparing the image with the shorter screen side, then crop to the
 * requested size and apply the EXIF rotation. The fields are rewritten on each createThumbnail
 * call, so one call must finish before the next one starts on the same instance.
 */
package app.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ThumbnailUtils
import android.net.Uri
import app.bitmap.BitmapUtils
import app.config2.ErrorReporter
import core.AppContext
import app.config2.Log2
import app.device2.Assertions
import app.device2.DisplayUtils
import app.file.FileUtils
import app.photo.PhotoLandscapeHelper
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.utils.ExifUtils
import yo.lib.utils.InputStreamHelper
import yo.lib.utils.IoUtils
import yo.lib.utils.stream.BitmapStreamProvider
import yo.lib.utils.stream.FileStreamProvider
import yo.lib.utils.stream.ZipEntryFileStreamProvider
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

class LandscapeThumbnailHelper {
    /**
     * Decoded image for the current call; loadPhotoFromUri sets it, and releaseBitmap recycles and
     * clears it.
     */
    private var bitmap: Bitmap? = null
    private var thumbWidth = 0
    private var thumbHeight = 0
    private var sourceUri: Uri? = null
    private val context: Context = AppContext.Instance.get().context

    init {
        val helper = PhotoLandscapeHelper(context)
    }

    /**
     * Returns false when the stream or archive cannot be opened or an IOException occurs; finding
     * no "photo.jpg" entry still returns true with bitmap left null, so createThumbnail checks the
     * bitmap rather than this result.
     */
    private fun loadPhotoFromUri(): Boolean {
        val uri = checkNotNull(sourceUri)
        var stream: InputStream?
        var zipInputStream: ZipInputStream? = null
        // Content Uris are scanned as a zip stream, and this branch returns in every case, so the
        // file-path code below runs only for other schemes.
        if (uri.scheme == "content") {
            try {
                stream = InputStreamHelper.getInputStream(context, uri) ?: return false
                zipInputStream = ZipInputStream(stream)
                while (true) {
                    val entry = zipInputStream.nextEntry ?: break
                    // The matching entry is decoded from a temp copy because decodeScaledBitmap
                    // opens its provider three times (bounds, pixels, EXIF), and a forward-only
                    // zip stream cannot be rewound.
                    if (entry.name == "photo.jpg") {
                        // The temp file prefix is the Uri's hash in hex, so repeated calls for one
                        // Uri share a prefix; createTempFile still adds a unique part to the name.
                        val originalFileName = Integer.toHexString(uri.hashCode())
                        val fileStreamProvider = ZipEntryFileStreamProvider(context, uri, "photo.jpg")
                        val tmpFile = copyEntryToTempFile(fileStreamProvider, originalFileName)
                        if (tmpFile != null) {
                            val fs = FileStreamProvider(tmpFile)
                            try {
                                bitmap = decodeScaledBitmap(fs, thumbWidth, thumbHeight)
                            } finally {
                                // The temp copy is removed right after decoding, whether or not
                                // decoding threw.
                                tmpFile.delete()
                            }
                        }
                    }
                    // Scanning stops after the first entry that decoded; a decode that returns
                    // null lets the scan continue to later entries.
                    if (bitmap != null) break
                }
                return true
            } catch (e: IOException) {
                e.printStackTrace()
                releaseBitmap()
                return false
            } finally {
                IoUtils.closeSilently(zipInputStream)
            }
        }
        val sourceUrl = uri.toString()
        val path = Uri.decode(sourceUrl.replace("file://", ""))
        val zipFile: ZipFile = try {
            ZipFile(path)
        } catch (e: IOException) {
            e.printStackTrace()
            releaseBitmap()
            return false
        }

        try {
            val entries = zipFile.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement() as ZipEntry
                if (entry.name == "photo.jpg") {
                    // ZipFile allows random access here, so decodeZipEntry can rewind or reopen
                    // the entry itself and no temp copy is needed.
                    bitmap = decodeZipEntry(zipFile, entry, thumbWidth, thumbHeight)
                }
                if (bitmap != null) break
            }
        } catch (e: IOException) {
            e.printStackTrace()
            releaseBitmap()
            return false
        } finally {
            try {
                zipFile.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return true
    }

    /**
     * When the field is already null, this only leaves it null.
     */
    private fun releaseBitmap() {
        val b = bitmap
        b?.recycle()
        bitmap = null
    }

    @Throws(IOException::class)
    private fun copyEntryToTempFile(fileStreamProvider: ZipEntryFileStreamProvider, originalFileName: String): File {
        val file = File.createTempFile(originalFileName, "_photo.tmp", context.cacheDir).apply {
            if (exists() && !delete()) throw IOException("Failed to delete temp file $absolutePath")
        }
        val stream = FileOutputStream(file)
        try {
            // The data comes through a provider built from the Uri and the entry name, not from
            // the caller's ZipInputStream, so that scan is not disturbed.
            val inputStream = fileStreamProvider.openStream() ?: error("Required value was null.")
            try {
                FileUtils.copyStream(inputStream, stream)
            } finally {
                inputStream.close()
            }
        } finally {
            stream.close()
        }
        file.deleteOnExit()
        return file
    }
    /**
     * Returns an existing file at thumbnailPath untouched. Otherwise it decodes the archive photo
     * to tw by th, rotates it by the manifest's default view rotation and writes it as JPEG at
     * quality 80. Returns null when no photo was decoded or saving failed.
     */
    fun createThumbnail(
        uri: Uri,
        landscapeInfo: LandscapeInfo,
        tw: Int,
        th: Int,
        thumbnailPath: String
    ): File? {
        thumbWidth = tw
        thumbHeight = th
        sourceUri = uri
        val thumbFile = File(thumbnailPath)
        val parentDir = thumbFile.parentFile ?: error("Required value was null.")
        parentDir.mkdirs()
        // An existing thumbnail is reused without checking its size, so a new tw or th has no
        // effect on paths already on disk.
        if (thumbFile.exists()) return thumbFile
        loadPhotoFromUri()
        val b = bitmap ?: return null
        val view = landscapeInfo.manifest.defaultView
        var resultBitmap: Bitmap? = b
        // This rotation comes after, and in addition to, the decoder's own EXIF-based rotation.
        if (view.rotation != 0) {
            val matrix = Matrix()
            matrix.setRotate(view.rotation.toFloat())
            resultBitmap = Bitmap.createBitmap(b, 0, 0, b.width, b.height, matrix, false).also {
                b.recycle()
            }
        }
        val bitmapToSave = resultBitmap ?: return null
        try {
            val fileOutputStream = FileOutputStream(thumbFile)
            try {
                val quality = 80
                bitmapToSave.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream)
                fileOutputStream.flush()
            } finally {
                fileOutputStream.close()
            }
        } catch (e: IOException) {
            Log2.error("LandscapeThumbnailHelper", "doInBackground: saving thumbnail error: $e")
            e.printStackTrace()
            // Removes a partly written file so the existence check on the next call does not reuse
            // it.
            thumbFile.delete()
            releaseBitmap()
            return null
        }
        releaseBitmap()
        return thumbFile
    }

    @Throws(IOException::class)
    fun decodeScaledBitmap(streamProvider: BitmapStreamProvider, reqWidth: Int, reqHeight: Int): Bitmap? {
        var inputStream: InputStream = streamProvider.openStream()
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        if (!inputStream.markSupported()) {
            inputStream = BufferedInputStream(inputStream)
        }
        // The stream is closed after the bounds pass, so the pixels are decoded from a newly
        // opened stream and not from this mark.
        val markLimit = 1048576
        inputStream.mark(markLimit)
        BitmapFactory.decodeStream(inputStream, null, options)
        IoUtils.closeSilently(inputStream)
        val context = AppContext.Instance.get().context
        val i = DisplayUtils.getScreenSize(context)
        val screenWide = i[0]
        val screenHigh = i[1]
        val imgWidth = options.outWidth
        val imgHeight = options.outHeight
        // Compares the longer image side with the shorter screen side. For example, a 4000x3000
        // photo on a 1080x1920 screen gives 4000/1080 ≈ 3.70, which is floored to 3;
        // calculateSampleSize rounds that up to 4, so the image decodes at 1000x750.
        val maxFactor = max(imgWidth, imgHeight).toFloat() / min(screenWide, screenHigh)
        val factor = Math.round(floor(maxFactor.toDouble())).toInt()
        val decodeOptions = BitmapFactory.Options()
        decodeOptions.inSampleSize = ZipThumbnailDecoder.calculateSampleSize(factor)
        var scaledBitmap: Bitmap? = null
        inputStream = streamProvider.openStream()
        try {
            scaledBitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions)
        } catch (oom: OutOfMemoryError) {
            if (scaledBitmap != null) scaledBitmap.recycle()
            // Out-of-memory during decoding becomes an IOException, which loadPhotoFromUri catches
            // and treats as failure.
            throw IOException("Unable decode image")
        } finally {
            IoUtils.closeSilently(inputStream)
        }
        if (scaledBitmap == null) return null
        inputStream = streamProvider.openStream()
        var orientation: Int
        try {
            orientation = ExifUtils.getRotation(inputStream)
        } catch (re: RuntimeException) {
            ErrorReporter.reportException(re)
            throw IOException("Error getting exif attributes", re)
        } finally {
            IoUtils.closeSilently(inputStream)
        }

        // a 90 or 270 degree rotation swaps the target width and height
        val widthMultiByOrientation = orientation / 90 % 2 != 0
        // Orientation 90 gives 1 (swap), 180 gives 2 (no swap) and 270 gives 3 (swap); a 200x100
        // request with 90 degrees is therefore cropped to 100x200.
        val height = if (widthMultiByOrientation) reqWidth else reqHeight
        val width = if (widthMultiByOrientation) reqHeight else reqWidth
        // extractThumbnail scales and center-crops to exactly width by height; the sampled source
        // is recycled right after.
        var thumbnail = ThumbnailUtils.extractThumbnail(scaledBitmap, width, height)
        scaledBitmap.recycle()
        Assertions.assertTrue(!thumbnail.isRecycled, "thumb is recycled!")
        if (thumbnail.isRecycled) { Log2.severe("thumb is recycled!");return null}
        thumbnail = BitmapUtils.applyRotation(thumbnail, orientation)
        return thumbnail
    }


    /**
     * Decoding helpers for entries read through a ZipFile, plus the sample-size rounding that
     * decodeScaledBitmap also uses.
     */
    companion object ZipThumbnailDecoder {


        @Throws(IOException::class)
        private fun resetOrReopenStream(stream: InputStream, zipFile: ZipFile, entry: ZipEntry): InputStream {
            var result = stream
            try {
                result.reset()
            } catch (e: IOException) {
                IoUtils.closeSilently(result)
                result = zipFile.getInputStream(entry)
            }
            return result
        }
        /**
         * Rounds up to the next power of two: 0 or less gives 1, 1 gives 1, 3 gives 4, 5 gives 8
         * and 8 stays 8.
         */
        fun calculateSampleSize(sample: Int): Int {
            if (sample <= 0) return 1
            val pow = ceil(log2(sample.toDouble()))
            return 2.0.pow(pow).toInt()
        }



        @Throws(IOException::class)
        fun decodeZipEntry(zipFile: ZipFile, zipEntry: ZipEntry, reqWidth: Int, reqHeight: Int): Bitmap? {
            var inputStream = zipFile.getInputStream(zipEntry)!!
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            if (!inputStream.markSupported()) inputStream = BufferedInputStream(inputStream)
            val markLimit = (1 * 1024 * 1024)
            inputStream.mark(markLimit)
            BitmapFactory.decodeStream(inputStream, null, options)

            val context = AppContext.Instance.get().context

            val screenWide: Int
            val screenHigh: Int
            val screenSize = DisplayUtils.getScreenSize(context)
            screenWide = screenSize[0]
            screenHigh = screenSize[1]
            val exifWide = options.outWidth
            val exifHigh = options.outHeight
            val sample = max(exifWide, exifHigh).toFloat() / min(screenWide, screenHigh)

            // sample size must be a power of 2
            val sampleSize = Math.round(floor(sample.toDouble())).toInt()
            val decodeOptions = BitmapFactory.Options()
            decodeOptions.inSampleSize = calculateSampleSize(sampleSize)
            inputStream = resetOrReopenStream(inputStream, zipFile, zipEntry)
            val scaledBitmap = try {
               BitmapFactory.decodeStream(inputStream, null, decodeOptions)
            } catch (e: OutOfMemoryError) {
                IoUtils.closeSilently(inputStream)
                // The stream is closed before the out-of-memory error is turned into an
                // IOException.
                throw IOException("Unable decode image")

            }
            if (scaledBitmap == null) { IoUtils.closeSilently(inputStream); return null }

            inputStream = resetOrReopenStream(inputStream, zipFile, zipEntry)
            val orientation = try {
                ExifUtils.getRotation(inputStream)
            } catch (e: Throwable) {
                IoUtils.closeSilently(inputStream)
                throw e
            }

            val swapMeasurements = orientation / 90 % 2 != 0

            val height = if (swapMeasurements) reqWidth else reqHeight
            val width = if (swapMeasurements) reqHeight else reqWidth
            var thumbnail = ThumbnailUtils.extractThumbnail(scaledBitmap, width, height)
            scaledBitmap.recycle()
            Assertions.assertTrue(!thumbnail.isRecycled, "thumb is recycled!")
            // On this exit the stream is closed before null is returned.
            if (thumbnail.isRecycled) { Log2.severe("thumb is recycled!"); IoUtils.closeSilently(inputStream); return null}
            inputStream = resetOrReopenStream(inputStream, zipFile, zipEntry)

            IoUtils.closeSilently(inputStream)
            thumbnail = BitmapUtils.applyRotation(thumbnail, orientation)
            return thumbnail
        }
    }
}
