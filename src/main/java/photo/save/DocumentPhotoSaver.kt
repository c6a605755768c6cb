/*
 * Saves a photo landscape as a zip into the MY document directory by writing a new timestamped
 * temp document and then swapping it in under the final name. Photo bytes come from previewBytes,
 * from the source document, or from photo.jpg in a local copy of the current document. After
 * writing, the current document is moved aside, the temp is renamed to the final name and the old
 * document is deleted. Failures are logged, reported in release builds and rethrown as Error in
 * debug builds.
 */
package photo.save

import androidx.documentfile.provider.DocumentFile
import app.config2.DebugFlags
import app.config2.ErrorReporter
import app.photo.PhotoData
import app.photo.PhotoLandscapeHelper
import app.io.StreamUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile
import valdero.log.ValdeRoLogger
import yo.lib.utils.stream.BitmapStreamProvider
import yo.lib.utils.stream.BytesStreamProvider
import yo.lib.utils.stream.DeviceBitmapStreamProvider
import yo.lib.utils.stream.LandscapeZipBitmapStreamProvider

class DocumentPhotoSaver(photoData: PhotoData, title: String?) :
    PhotoSaver(photoData, "DocumentStorageSaver", title) {

    /**
     * Null when photoData has a source; otherwise it is the document in MY whose name matches the
     * document at photoData.uri, or null if none matches.
     */
    private val currentDocument: DocumentFile? by lazy {
        if (photoData.hasSource()) {
            null
        } else {
            val uri = photoData.uri ?: throw IllegalStateException("Required value was null.")
            val document = DocumentFile.fromSingleUri(context, uri) ?: throw IOException("Failed to open document")
            val name = document.name ?: throw IOException("Failed get document name")
            myDirectory.findFile(name)
        }
    }

    /**
     * Local copy of the document at photoData.uri. It is made on first use while the zip is
     * written, which is before that document is renamed and deleted.
     */
    private val cachedFile: File by lazy {
        val name = documentName
        val storage = storage
        val file = storage.landscapeFile(name, 5)
        file.parentFile?.mkdirs()
        // Removes any copy left by an earlier save, so the stream starts from an empty file.
        file.delete()
        FileOutputStream(file).use { fos ->
            val uri = photoData.uri ?: throw IllegalStateException("Required value was null.")
            val pfd = context.contentResolver.openFileDescriptor(uri, "r")
                ?: throw IOException("Failed to open FD")
            pfd.use {
                FileInputStream(it.fileDescriptor).use { fis ->
                    ValdeRoLogger.logMessage("DocumentStorageSaver", "backupPreviousDocument: to %s", file.absolutePath)
                    StreamUtils.copy(fis, fos)
                }
            }
        }
        file
    }

    private val myDirectory: DocumentFile by lazy {
        MyDirectoryProvider()
    }

    private val tempDocument: DocumentFile by lazy {
        val name = documentName
        val fname = System.currentTimeMillis().toString() + "_" + name
        // A document that already holds this temp name is deleted before a new one is created.
        myDirectory.findFile(fname)?.run {
            delete()
        }
        myDirectory.createFile("application/yowindow", fname)?:
        throw IOException("Failed to create document $fname")
    }

    private fun createPhotoStreamProvider(): BitmapStreamProvider {
        return if (photoData.hasSource()) {
            DeviceBitmapStreamProvider(context, photoData.documentUri?: throw IllegalStateException("Required value was null."))
        } else {
            val zipFile = ZipFile(cachedFile.absolutePath)
            val entry = zipFile.getEntry("photo.jpg")
            LandscapeZipBitmapStreamProvider(entry, zipFile)
        }
    }

    private val documentName: String
        get() {
            val landscapeInfo = landscapeInfo?: throw IllegalStateException("Required value was null.")
            // landscapeInfo is required even when a title supplies the name; a title gets the yla
            // extension, and otherwise the name comes from landscapeInfo.
            val name = title?.let {
                PhotoLandscapeHelper.withYlaExtension(it)
            }
            return name ?: return PhotoLandscapeHelper.getLandscapeFileName(landscapeInfo)
        }

    private fun renameCurrentDocument() {
        val document = currentDocument
        val name = document?.name ?: return
        // For example, Park.yla becomes Park.yla.1234, which keeps the old document until the new
        // one has its name.
        val newName = name + "." + System.currentTimeMillis().toString()
        ValdeRoLogger.logMessage("DocumentStorageSaver", "renameCurrentDocument: -> %s", newName)
        document.renameTo(newName)
    }

    private fun renameTempDocumentToCurrent() {
        val name = documentName
        // If a document already holds the final name, it is moved aside with a timestamp suffix,
        // the temp takes the name, and the moved document is deleted. Each check throws
        // IllegalStateException when a rename returns false.
        myDirectory.findFile(name)?.apply {
            ValdeRoLogger.logMessage(logTag, "renameTempDocumentToCurrent: $name file already exists")
            check(renameTo(name + "." + System.currentTimeMillis().toString()))
            check(tempDocument.renameTo(name))
            delete()
        } ?: {
            check(tempDocument.renameTo(name))
        }.invoke()
        ValdeRoLogger.logInfo(logTag, "renameTempDocumentToCurrent: -> " + tempDocument.uri)
        photoData.setDocumentUri(tempDocument.uri)
    }

    override fun save(): String? {
        ValdeRoLogger.logInfo("DocumentStorageSaver", "save")
        try {
            ValdeRoLogger.logInfo(
                "DocumentStorageSaver",
                "save: writing to %s",
                tempDocument.uri
            )
            val opt = context.contentResolver.openOutputStream(tempDocument.uri)
                ?: throw IOException("Failed to open OutputStream")
            // previewBytes are used when present, and createPhotoStreamProvider runs only without
            // them.
            val streamProvider = photoData.previewBytes?.let { BytesStreamProvider(it) }
                ?: createPhotoStreamProvider()
            ValdeRoLogger.logMessage(
                "DocumentStorageSaver",
                "save: using photo bytes stream " + streamProvider
            )
            opt.use {
                writeToZip(it, streamProvider)
                it.flush()
            }

            // Captured before the rename so the catch below can restore it.
            val currentName = currentDocument?.name
            renameCurrentDocument()
            try {
                renameTempDocumentToCurrent()
            } catch (e: Exception) {
                // The old document gets its name back, so a failed move does not leave it aside.
                currentName?.let { currentDocument?.renameTo(it) }
                throw e
            }
            // The same DocumentFile, now under its timestamped name, is deleted only after the
            // temp has taken the final name.
            currentDocument?.let {
                ValdeRoLogger.logMessage("DocumentStorageSaver", "save: removing previous file")
                it.delete()
            }
            deleteSourceIfOwned()
            saved = true
        } catch (t: Exception) {
            ValdeRoLogger.logMessage("DocumentStorageSaver", "save: error - " + t.message)
            t.printStackTrace()
            val error = RuntimeException("Error saving landscape", t)
            // Release builds swallow the failure after reporting it, so save returns null with
            // saved unchanged; debug builds throw an Error.
            if (!DebugFlags.isDebug) {
                ErrorReporter.apply {
                    setExtra("photoData", photoData.toString())
                    report(error)
                }
            }
            if (DebugFlags.isDebug) {
                throw Error(error)
            }
        }
        // Returns null whenever it returns, so success is visible only through saved.
        return null
    }
}
