/*
 * Downloads a versioned zip archive and unpacks it into a directory named fileName_version, which
 * sits under the app files dir or under an extra cache dir. When a purge is already scheduled, the
 * composite first gets a timeout task from FilePurgeManager, and then the downloader. The
 * downloader's master DownloadTask reuses an existing extracted directory through
 * checkExistingFile. Otherwise it unzips the downloaded archive into targetDir, deletes the
 * archive and removes entries of other versions. While starting, the task registers with
 * FilePurgeManager so that a scheduled purge waits for it. onReady runs only when the downloader
 * finishes successfully.
 */
package rs.lib.file

import app.alarms.DeviceUtils
import app.i18n.Localization
import app.config2.Log2
import app.config2.AppContextHolder
import app.config2.ErrorReporter
import platform.ExceptionUtils
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URISyntaxException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import rs.lib.mp.RsError
import rs.lib.task2.CompositeTask

open class ZipDownloadTask(
    private val fileName: String,
    private val version: Int,
    serverDirUrl: String,
    localDirPath: String
) : CompositeTask() {

    /**
     * With fileName "trees" and version 3, the archive is fetched as serverDirUrl +
     * "/trees_3.zip".
     */
    private val downloader: FileDownloadTask =
        FileDownloadTask(
            serverDirUrl + "/" + fileName + "_" + version + ".zip",
            File(AppContextHolder.getContext().filesDir, localDirPath)
        ) { DownloadTask() }.apply {
            // Gives checkExistingFile a second place, under the cache directory, where an
            // extracted copy may already exist.
            extraLoadDir = File(DeviceUtils.getCacheDirectory(AppContextHolder.getContext()), localDirPath)
            setOnFinishCallbackFun {
                if (isSuccess) onReady()
            }
        }

    init {
        name = "ZipDownloadTask()"
        // The timeout is only present when a purge was scheduled at construction time, and it is
        // added before the downloader.
        FilePurgeManager.createTimeoutTask()?.let { add(it, false, "successive") }
        add(downloader)
    }

    /** Override point for successful completion. */
    protected open fun onReady() {}

    override fun doStart() {
        FilePurgeManager.addTask(this)
        super.doStart()
    }

    /**
     * Valid only after checkExistingFile has assigned the lateinit targetDir; reading it earlier
     * throws.
     */
    val targetDir: File
        get() = (downloader.masterTask as DownloadTask).targetDir

    private inner class DownloadTask : FileDownloadMasterTask() {

        lateinit var targetDir: File
        private var unzipping = false

        /**
         * Deletes entries of dir that start with fileName but carry another version.
         * Errors are ignored.
         */
        private fun purgeOldVersions() {
            val files = dir.listFiles() ?: return

            for (file in files) {
                val name = file.name
                Log2.info("file: " + file.name)

                // Skips every name that does not start with fileName.
                if (name.indexOf(fileName) != 0) continue

                // Skips the one separator character after fileName. With fileName "trees" and
                // version 3, "trees_2" yields 2 and is deleted, and "trees_3" is kept.
                // "trees_3.zip" yields "3.zip", which fails to parse and is skipped.
                val versionIndexString = name.substring(fileName.length + 1)
                val versionIndex: Int =
                    try {
                        Integer.parseInt(versionIndexString)
                    } catch (ignored: NumberFormatException) {
                        Log2.warn("Unexpected versionIndex, name=" + name + ", versionIndexString=" + versionIndexString)
                        continue
                    }

                if (version != versionIndex) {
                    Log2.info("old version file detected, name=" + name + ", purging...")
                    file.delete()
                }
            }
        }

        private fun reportError(err: String, target: String) {
            Log2.error(
                "SpriteTreeServerLoadTask.unzipFiles(), " + err,
                "zipUrl=" + resultFile + ", " + target
            )
            // The flag is set before cleanup; retryDownload clears it again.
            unzipping = true
            try {
                // Removes the downloaded archive and any partly extracted directory so a retry
                // starts from nothing.
                checkNotNull(resultFile).delete()
                val f = File(dir, "$fileName" + "_" + version)
                if (f.exists()) {
                    f.deleteRecursively()
                }
            } catch (e: URISyntaxException) {
                errorFinish(RsError("error", Localization.translate("Landscape load error") + " 2"))
                e.printStackTrace()
            }

            // Every call ends by finishing the task with the generic load error.
            errorFinish(RsError("error", Localization.translate("Landscape load error")))
        }

        private fun completeTask() {
            done()
        }

        private fun purgeAndComplete() {
            purgeOldVersions()
            completeTask()
        }

        private fun unzipFiles(zipFile: File) {
            val zis: ZipInputStream = try {
                ZipInputStream(
                    BufferedInputStream(
                        FileInputStream(
                            zipFile
                        )
                    )
                )
            } catch (e: FileNotFoundException) {
                reportError("FileNotFoundException", "zipFile=$zipFile")
                return
            }

            var outFilesCount = 0
            var ze: ZipEntry?

            try {
                val buffer = ByteArray(8192)
                // The trailing separator keeps siblings out: with targetDir /a/trees_3 the prefix
                // is "/a/trees_3/", so an entry "../trees_3x/f" resolving to /a/trees_3x/f fails
                // the check.
                val targetPath = targetDir.canonicalPath + File.separator
                while (true) {
                    ze = zis.nextEntry
                    if (ze == null) break
                    val outFileName = ze.name

                    val outFile = File(targetDir, outFileName)

                    // Entries must not point outside targetDir
                    if (!outFile.canonicalPath.startsWith(targetPath)) {
                        reportError("entry outside target dir", "outFileName=$outFileName")
                        return
                    }

                    // An entry that collides with an existing file aborts the unzip instead of
                    // overwriting it.
                    if (outFile.exists()) {
                        reportError("file already exists", "outFileName=$outFileName")
                        return
                    }

                    // No parent directories are created, so an entry inside a folder that does not
                    // exist raises FileNotFoundException, which is reported below as
                    // FileNotFoundException2.
                    val fos = FileOutputStream(outFile)
                    outFilesCount++

                    try {
                        while (true) {
                            // read returns -1 at the end of the current entry, after which the
                            // outer loop moves to the next entry.
                            val len = zis.read(buffer)
                            if (-1 == len) break
                            fos.write(buffer, 0, len)
                        }
                    } finally {
                        fos.close()
                    }
                }
            } catch (e: FileNotFoundException) {
                reportError("FileNotFoundException2", "zipFile=$zipFile")
                return
            } catch (e: IOException) {
                reportError(
                    "ioException", (
                        "\n     e...\n"
                                + "     " + ExceptionUtils.getStackTrace(e) + "\n     "
                    ).trimIndent()
                )
                return
            } finally {
                try {
                    zis.close()
                } catch (e: IOException) {
                    reportError(
                        "zis.close()", (
                            "\n     e...\n"
                                    + "     " + ExceptionUtils.getStackTrace(e) + "\n     "
                        ).trimIndent()
                    )
                }

            }
            // An archive with no entries counts as a failure.
            if (0 == outFilesCount) {
                reportError("No files found", "")
                return
            }

            // The number of top-level items in targetDir must equal the number of entries written;
            // otherwise check throws IllegalStateException. For example, two flat entries written
            // into an empty directory give 2 == 2.
            val filesFound = checkNotNull(targetDir.listFiles()).size
            kotlin.check(filesFound == outFilesCount)
            // The archive is deleted only after extraction has passed these checks.
            zipFile.delete()
            purgeAndComplete()
        }

        override fun checkExistingFile(): Boolean {
            val extractedFileName = fileName + "_" + version
            var result = File(dir, extractedFileName)
            targetDir = result
            // An existing non-empty directory counts as ready. An empty one is reported to
            // ErrorReporter and the lookup continues.
            if (result.exists()) {
                val filesCount = checkNotNull(result.listFiles()).size
                if (0 != filesCount) {
                    return true
                }
                // The archive is unzipped again although the directory already exists.

                val logEntry = ErrorReporter
                logEntry.setExtra("fileName", extractedFileName)
                logEntry.report(IllegalStateException("empty dir"))
            }
            // With extraLoadDir set, the lookup switches to the cache location. If the primary
            // directory is missing and the cache copy exists, targetDir becomes the cache copy and
            // the result is true. If both are missing, targetDir stays the primary path and the
            // download unzips there.
            if (extraLoadDir != null) {
                result = File(extraLoadDir, extractedFileName)
            }

            var ok = result.exists()
            if (ok) {
                targetDir = result
            }

            return ok
        }

        override fun onDownloadSuccess() {
            val zipFile  = resultFile ?: error("Required value was null.")
            Log2.info("SpriteTreeFileDownloadClientTask.onDownloadTaskFinish(), zipUrl: $zipFile")
            // mkdir creates only the last directory level.
            if (false == targetDir.exists()) {
                targetDir.mkdir()
            }

            unzipFiles(zipFile)
        }

        override fun retryDownload(unzippingError: Boolean) {
            if (unzipping) {
                unzipping = false
            }
            // The unzippingError flag is passed on unchanged to startDownload.
            startDownload(unzippingError)
        }
    }
}
