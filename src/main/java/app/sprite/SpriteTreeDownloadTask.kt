/*
 * Downloads a zip archive for a sprite tree and unpacks it into a local directory as a .png and a
 * .bin file, named by a cache key made from the file name, version and URL query. The only child
 * task is a FileDownloadTask, whose client is the inner SpriteFileClient. That client reports an
 * existing copy when both files are present, so that no fresh copy is needed. On a successful
 * download it unzips and checks the entries, deletes the zip, purges files of other versions and
 * marks itself done. Any failed check removes the zip and any output already written, then
 * finishes with an error.
 */
package app.sprite

import app.config2.Log2
import app.i18n.Localization
import app.math.PathUtil
import rs.lib.file.FileDownloadMasterTask
import rs.lib.file.FileDownloadTask
import rs.lib.mp.RsError
import rs.lib.task2.CompositeTask
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URISyntaxException
import java.util.zip.ZipInputStream

class SpriteTreeDownloadTask(private val fileName: String, private val version: Int, url: String, localDir: File) : CompositeTask() {

    val fileDownload: FileDownloadTask
    /**
     * The query is the text after the first "?": "a/tree.zip?v=3" gives "v=3", and a URL without
     * "?" gives null.
     */
    private val queryLazy = lazy {
        val qPos = url.indexOf("?")
        if (qPos != -1) {
            url.substring(qPos + 1)
        } else {
            null
        }
    }

    val query: String? by queryLazy

    /**
     * fileName "tree", version 5 and query "v=3" give "tree_5_v=3"; without a query the key is
     * "tree_5".
     */
    private val cacheKeyLazy = lazy { fileName + "_" + version + (query?.let{"_" + it} ?: "") }

    val cacheKey: String by cacheKeyLazy

    init {
        fileDownload = FileDownloadTask(url, localDir) { SpriteFileClient() }
        fileDownload.setName("SpriteTreeFileDownloadClientTask()")
        this.add(fileDownload)

    }

    private inner class SpriteFileClient : FileDownloadMasterTask() {
        private var unzipping: Boolean = false

        /**
         * Deletes each file in dir whose name starts with fileName but whose name without
         * extension differs from cacheKey, so "tree_4.png" goes while "tree_5.png" stays; a null
         * listing ends the purge.
         */
        private fun purgeOldFiles() {
            val list = this.dir.listFiles() ?: return
            for (f in list) {
                val name = f.name
                Log2.debug("file: " + f.name)
                if (name.startsWith(fileName)) {
                    val nameWithoutExtension = PathUtil.getNameWithoutExtension(name)
                    if (cacheKey != nameWithoutExtension) {
                        Log2.info("old version file detected, name=" + name + ", purging...")
                        f.delete()
                    }
                }
            }
        }

        /**
         * Removes the zip and any cacheKey .bin or .png before finishing with an error, so a
         * partial extract cannot later satisfy checkExistingFile. A null resultFile throws
         * instead.
         */
        private fun failUnzip(text1: String, text2: String) {
            Log2.error("SpriteTreeServerLoadTask.unzipFiles(), " + text1, "zipUrl=" + this.resultFile + ", " + text2)
            this.unzipping = true
            var binFile: File? = null
            var pngFile: File? = null
            try {
                val zipFile = this.resultFile
                if (zipFile == null) {
                    throw IllegalStateException("Required value was null.".toString())
                }
                zipFile.delete()
                binFile = File(this.dir, cacheKey + ".bin")
                if (binFile.exists()) {
                    binFile!!.delete()
                }
                pngFile = File(this.dir, cacheKey + ".png")
                if (pngFile.exists()) {
                    pngFile!!.delete()
                }

            } catch (e: URISyntaxException) {
                this.errorFinish(RsError("error", Localization.translate("Landscape load error") + " 2"))
                e.printStackTrace()
            }

            this.errorFinish(RsError("error", Localization.translate("Landscape load error")))
        }

        private fun finishTask() {
            this.done()
        }

        private fun processFiles() {
            this.purgeOldFiles()
            this.finishTask()
        }

        private fun unzipFiles(zipFile: File?) {
            if (zipFile == null) {
                throw IllegalStateException("Required value was null.".toString())
            }
            val zis: ZipInputStream
            try {
                zis = ZipInputStream(BufferedInputStream(FileInputStream(zipFile)))
            } catch (e: FileNotFoundException) {
                this.failUnzip("FileNotFoundException", "zipFile=" + zipFile)
                return
            }

            var fileCount = 0
            try {
                var count = 0
                val data = ByteArray(8192)
                var pngSeen = false
                var binSeen = false

                while (true) {
                    val entry = zis.nextEntry ?: break

                    val inFileName = entry.getName()
                    // The extension starts after the first dot, so "atlas.v2.png" yields "v2.png",
                    // which counts as neither png nor bin.
                    val dot = inFileName.indexOf(".")
                    if (dot == -1) {
                        failUnzip("File extension not found", "inFileName=" + inFileName)
                        return
                    }

                    val extension = inFileName.substring(dot + 1)
                    // The archive may hold at most one .png and one .bin
                    if (extension == "png") {
                        if (pngSeen) {
                            failUnzip("png already seen", "")
                            return
                        }
                        pngSeen = true
                    }

                    if (extension == "bin") {
                        if (binSeen) {
                            failUnzip("bin already seen", "")
                            return
                        }
                        binSeen = true
                    }

                    // The entry's own name is dropped: "atlas.png" is written as "tree_5.png" when
                    // cacheKey is "tree_5".
                    val outFileName = this@SpriteTreeDownloadTask.cacheKey + "." + extension
                    val outFile = File(this.dir, outFileName)
                    val dirPath = this.dir.canonicalPath
                    // Appending the separator stops a sibling directory whose path merely begins
                    // with dirPath from passing the check.
                    if (!outFile.canonicalPath.startsWith(dirPath + File.separator)) {
                        failUnzip("file outside target dir", "outFileName=" + outFileName)
                        return
                    }
                    // An existing output fails the extract rather than being overwritten.
                    if (outFile.exists()) {
                        failUnzip("file already exists", "outFileName=" + outFileName)
                        return
                    }

                    Log2.info("inFileName=" + inFileName + ", outFileName=" + outFileName)
                    // A third entry fails here, before any of its bytes are written.
                    fileCount++
                    if (fileCount > 2) {
                        failUnzip("too many files", "outFileName=" + outFileName)
                        return
                    }
                    val fos = FileOutputStream(outFile)

                    try {
                        // Each entry is copied in chunks of up to 8192 bytes until read returns -1
                        // at the entry's end.
                        while (zis.read(data).also { count = it } != -1) {
                            fos.write(data, 0, count)
                        }
                    } finally {
                        fos.close()
                    }
                }
            } catch (e: FileNotFoundException) {
                failUnzip("FileNotFoundException2", "zipFile=" + zipFile)
                return
            } catch (e: IOException) {
                failUnzip("ioException", """
     e...
     ${Log2.getStackTraceString(e)}
     """.trimIndent())
                return
            } finally {
                // The stream is closed on every exit path, including the early returns above, and
                // a failed close is also reported through failUnzip.
                try {
                    zis.close()
                } catch (e: IOException) {
                    failUnzip("zis.close()", """
     e...
     ${Log2.getStackTraceString(e)}
     """.trimIndent())
                }

            }

            // Covers an archive with no entries at all.
            if (fileCount == 0) {
                failUnzip("No files found", "")
                return
            }

            // Both files are required, so an archive holding "notes.txt" and "a.png" passes the
            // count checks but fails here on the missing .bin.
            val binFile = File(this.dir, cacheKey + ".bin")
            if (!binFile.exists()) {
                failUnzip("onFilesReady(), binFile missing", "file=" + binFile)
                return
            }

            val pngFile = File(this.dir, cacheKey + ".png")
            if (!pngFile.exists()) {
                failUnzip("onFilesReady(), pngFile missing", "file=" + pngFile)
                return
            }

            // The zip is deleted only once both outputs are known to exist.
            zipFile.delete()

            this.processFiles()
        }

        /**
         * Returns true only when both files sit together in dir, or together in extraLoadDir when
         * it is set. One file in each directory does not count.
         */
        override fun checkExistingFile(): Boolean {
            val binName = cacheKey + ".bin"
            val pngName = cacheKey + ".png"

            var binFile = File(dir, binName)
            var pngFile = File(dir, pngName)
            if (binFile.exists() && pngFile.exists()) {
                return true
            }

            if (extraLoadDir != null) {
                binFile = File(extraLoadDir, binName)
                pngFile = File(extraLoadDir, pngName)
            }

            return binFile.exists() && pngFile.exists()
        }

        override fun onDownloadSuccess() {
            Log2.info("SpriteTreeFileDownloadClientTask.onDownloadTaskFinish(), zipUrl: " + this.resultFile)
            this.unzipFiles(this.resultFile)

        }

        /**
         * Clears the unzipping flag set by failUnzip before restarting the download with the given
         * resume setting.
         */
        override fun retryDownload(resume: Boolean) {
            if (this.unzipping) {
                this.unzipping = false
            }

            this.startDownload(resume)
        }
    }
}
