package photo.save

import app.config2.DebugFlags
import app.config2.ErrorReporter
import app.photo.PhotoData
import app.photo.PhotoLandscapeHelper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile
import valdero.log.ValdeRoLogger
import yo.lib.utils.stream.BitmapStreamProvider
import yo.lib.utils.stream.BytesStreamProvider
import yo.lib.utils.stream.DeviceBitmapStreamProvider
import yo.lib.utils.stream.LandscapeZipBitmapStreamProvider

class FileStorageSaver(photoData: PhotoData, title: String?) :
    PhotoSaver(photoData, "FileStorageSaver", title) {

    private val currentFile by lazy { landscapeInfo.localPath?.let { File(it) } }
    /**
     * The current landscape is renamed to this backup before the new file moves in, and removed
     * after success.
     */
    private val backupFile by lazy { currentFile?.let { File(it.absolutePath + ".old") } }

    // Fresh temporary file, any leftover from an earlier save is removed first
    private val tempFile by lazy {
        val preferredName = title?.let { PhotoLandscapeHelper.withYlaExtension(it) }
            ?: PhotoLandscapeHelper.getLandscapeFileName(landscapeInfo)
        val tempFile = storage.landscapeFile(preferredName, 5)
        if (tempFile.exists()) {
            ValdeRoLogger.logMessage("FileStorageSaver", "save: removing previous temp file")
            check(tempFile.delete())
        }
        tempFile
    }

    /**
     * Recomputed on each access from the manifest's name (a given title is that name), so after a
     * rename of the manifest it resolves to the new name.
     */
    private val outputFile: File
        get() {
            val preferredName = PhotoLandscapeHelper.getLandscapeFileName(landscapeInfo)
            return storage.landscapeFile(preferredName, 1)
        }

    private fun backupCurrentFile(): Boolean {
        // No current file means nothing to back up, which counts as success.
        val currentFile = currentFile ?: return true
        val fromFile = File(currentFile.absolutePath)
        val toFile = backupFile ?: return false
        ValdeRoLogger.logMessage("FileStorageSaver", "backupCurrentLandscapeFile: ${toFile.absolutePath}")
        if (!fromFile.renameTo(toFile)) {
            ValdeRoLogger.logMessage("FileStorageSaver", "save: Can't save old file: $outputFile")
            return false
        }
        return true
    }

    @Throws(IOException::class)
    private fun openPhotoStream(): BitmapStreamProvider {
        val src = checkNotNull(photoData.documentUri)
        return if (photoData.hasSource()) {
            DeviceBitmapStreamProvider(context, src)
        } else {
            val file = currentFile ?: throw IOException("Failed to open old file")
            val zipFile = ZipFile(file.absolutePath)
            val photoZipEntry = zipFile.getEntry("photo.jpg")
            LandscapeZipBitmapStreamProvider(photoZipEntry, zipFile)
        }
    }

    private fun deleteOldThumbnail() {
        currentFile?.let { file ->
            val thumb = File(storage.getLandscapeDir(3), "${file.name}.thumb_new2")
            if (thumb.exists()) {
                ValdeRoLogger.logMessage("FileStorageSaver", "save: deleting thumb %s", thumb.absolutePath)
                if (!thumb.delete()) {
                    ValdeRoLogger.logMessage("FileStorageSaver", "save: Can't delete existing thumbnail!")
                }
            }
        }
    }

    override fun save(): String? {
        ValdeRoLogger.logMessage("FileStorageSaver", "save")
        var fos: FileOutputStream?
        var photoBitmapStreamProvider: BitmapStreamProvider?
        return try {
            checkNotNull(outputFile.parentFile).mkdirs()
            deleteOldThumbnail()
            checkNotNull(tempFile.parentFile).mkdirs()
            fos = FileOutputStream(tempFile)
            val photoBytes = photoData.previewBytes
            // Preview bytes take priority over reopening the original photo.
            photoBitmapStreamProvider = if (photoBytes != null) BytesStreamProvider(photoBytes) else null
            if (photoBitmapStreamProvider == null) {
                photoBitmapStreamProvider = openPhotoStream()
            }
            ValdeRoLogger.logMessage("FileStorageSaver", "save: writing to %s", tempFile.absolutePath)

            ValdeRoLogger.logMessage("FileStorageSaver", "save: using photo bytes stream $photoBitmapStreamProvider")
            writeToZip(fos, photoBitmapStreamProvider)
            if (!backupCurrentFile()) {
                return null
            }
            // A name clash gives the manifest a unique name; the zip already written keeps the old
            // manifest text.
            if (outputFile.exists()) {
                ValdeRoLogger.logMessage("FileStorageSaver", "save: file ${outputFile.name} already exists")
                val manifest = landscapeInfo.manifest.copy()
                val uniqueName = storage.uniqueLandscapeName(checkNotNull(manifest.name), 1)
                manifest.setName(uniqueName)
                landscapeInfo.setManifest(manifest)
            }
            ValdeRoLogger.logMessage("FileStorageSaver", "save: renaming temp file to ${outputFile.absolutePath}")
            if (!tempFile.renameTo(outputFile)) {
                ValdeRoLogger.logDebug("FileStorageSaver", "save: moving temp new file to gallery FAILED!")
                currentFile?.let { backupFile?.renameTo(it) }
                return null
            }
            // Reached only after a successful rename, so the backup is no longer needed.
            backupFile?.let { file ->
                ValdeRoLogger.logMessage("FileStorageSaver", "save: removing previous file")
                file.delete()
            }
            // The source is deleted only once the new file is in place.
            deleteSourceIfOwned()
            saved = true
            outputFile.absolutePath
        } catch (ex: Exception) {
            ValdeRoLogger.logMessage("FileStorageSaver", "save: error - %s", ex.message)
            ex.printStackTrace()
            // Debug builds rethrow as Error so failures surface; release builds report and return
            // null.
            if (!DebugFlags.isDebug) {
                ErrorReporter.putExtra("photoData", photoData.toString())
                ErrorReporter.reportException(ex)
            }
            if (DebugFlags.isDebug) {
                throw Error(ex)
            }
            return null
        }
    }
}
