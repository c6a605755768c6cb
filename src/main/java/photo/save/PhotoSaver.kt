/*
 * Base class for photo savers: holds the photo data, a lazily built storage helper and landscape
 * info, and writes the landscape archive. writeToZip emits three entries in order: the serialized
 * manifest, the photo blob and the mask as PNG. A save() implementation sets saved on success and
 * may call deleteSourceIfOwned, whose effect depends on setOwnsSource having been called first.
 */
package photo.save

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.config2.ErrorReporter
import core.AppContext
import app.device2.Assertions
import app.file.FileUtils
import app.photo.PhotoData
import app.photo.PhotoLandscapeHelper
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import valdero.log.ValdeRoLogger
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.utils.IoUtils
import yo.lib.utils.stream.BitmapStreamProvider

abstract class PhotoSaver(val photoData: PhotoData, val logTag: String, protected val title: String?) {
    protected val context: Context = AppContext.getInstance().getContext()
    @JvmField
    var saved = false
    /**
     * Off by default, so the source document is kept unless a caller opts in.
     */
    private var ownsSource = false

    abstract fun save(): String?

    fun setOwnsSource(value: Boolean) {
        this.ownsSource = value
    }

    protected val storage: PhotoLandscapeHelper by lazy { PhotoLandscapeHelper(context) }

    /**
     * Evaluated on first use, and throws if the photo data carries no landscape info.
     */
    protected val landscapeInfo: LandscapeInfo by lazy { checkNotNull(photoData.landscapeInfo) }

    @Throws(IOException::class)
    protected fun writeToZip(fileOutputStream: OutputStream, photoBitmapStreamProvider: BitmapStreamProvider) {
        ValdeRoLogger.logInfo(logTag, "writeToZip")
        val zos = ZipOutputStream(BufferedOutputStream(fileOutputStream))
        try {
            // STORED is 0, so this sets deflate level 0: the manifest entry keeps the default
            // DEFLATED method but is written without compression.
            zos.setLevel(ZipOutputStream.STORED)
            var entry = ZipEntry("landscape.ywlj")
            zos.putNextEntry(entry)
            val text = landscapeInfo.manifest.serializeToString()
            FileUtils.writeText(zos, text)
            zos.flush()
            val crc32 = CRC32()
            entry = ZipEntry("photo.jpg")
            entry.method = ZipEntry.STORED
            ValdeRoLogger.logInfo(logTag, "writeToZip: writing photo blob entry ...")
            // Stored entries need their size and CRC before they are added
            storage.configurePhotoBlobZipEntry(photoBitmapStreamProvider, entry)
            zos.putNextEntry(entry)
            storage.writePhotoBlob(zos, photoBitmapStreamProvider)
            entry = ZipEntry("mask.png")
            entry.method = ZipEntry.STORED
            // Without a photo bitmap, a blank transparent bitmap sized like the mask is written
            // instead.
            val photoBitmap = photoData.photoBitmap ?: createEmptyBitmap()
            photoBitmap.setHasAlpha(true)

            val bufferStream = ByteArrayOutputStream()
            val compressed = photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, bufferStream)
            ValdeRoLogger.logInfo(logTag, "writeToZip: mask compressed=%b", compressed)
            bufferStream.flush()
            Assertions.assertTrue(compressed, "Mask compressing FAILED")
            if (!compressed) {
                ErrorReporter.reportException(IllegalStateException("Failed to compress mask bitmap"))
                throw IOException("Failed to compress mask bitmap")
            }
            // Only the blank bitmap made here is recycled; the caller's bitmap stays usable.
            if (photoBitmap != photoData.photoBitmap) photoBitmap.recycle()
            // Stored entries must carry size, compressed size and CRC before putNextEntry, which
            // is why the PNG is buffered in memory first; both sizes equal the byte count because
            // nothing is compressed.
            entry.size = bufferStream.size().toLong()
            entry.compressedSize = bufferStream.size().toLong()
            val buffer = bufferStream.toByteArray()
            crc32.reset()
            crc32.update(buffer)
            entry.crc = crc32.getValue()
            zos.putNextEntry(entry)
            ValdeRoLogger.logInfo(logTag, "writeToZip: writeToZip mask blob entry %d bytes ...", buffer.size)
            zos.write(buffer, 0, buffer.size)
            zos.flush()
            zos.closeEntry()
        } finally {
            // Closing the zip stream writes the archive's central directory and closes the wrapped
            // output stream, on both success and failure.
            IoUtils.closeSilently(zos)
        }
        ValdeRoLogger.logInfo(logTag, "writeToZip: finished")
    }

    protected fun createEmptyBitmap(): Bitmap {
        val options = BitmapFactory.Options()
        options.inMutable = true
        val maskBitmap = checkNotNull(photoData.maskBitmap)
        val result = Bitmap.createBitmap(maskBitmap.width, maskBitmap.height, Bitmap.Config.ARGB_8888) ?: throw Error("Failed to allocate buffer")
        // Color 0 makes every pixel fully transparent.
        result.eraseColor(0)
        return result
    }

    protected fun deleteSourceIfOwned(): Boolean {
        // Deletion depends on the URI scheme: file URIs delete the path directly, while content
        // URIs go through the ContentResolver and count as deleted when at least one row is
        // removed; any other scheme returns false.
        if (!ownsSource) return false
        val uri = checkNotNull(photoData.documentUri)
        val uriScheme = uri.scheme ?: ""
        if (uriScheme.startsWith("file")) {
            return File(uri.path ?: "").delete()
        }
        if (uriScheme.startsWith("content")) {
            return context.contentResolver.delete(uri, null, null) > 0
        }
        return false
    }
}
