/*
 * Loads a landscape manifest on a separate thread from a file, content or assets URI. A directory
 * or asset is read as a plain landscape.ywlj file, and a content URI or non-directory file is read
 * as a zip archive. doStart increments the Log2 thread counters and starts a raw thread running
 * load. load sets result and then calls loadFinished, which posts the outcome to threadController.
 * onLoadFinish then runs there, decrements the running count and ends the task with done or
 * errorFinish.
 */
package yo.lib.gl.stage.landscape

import android.net.Uri

import core.AppContext
import app.config2.Log2

import storage.LandscapeArchive

import app.i18n.Localization

import org.json.JSONException

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

import app.config2.Action
import platform.ApplicationContextHolder
import app.config2.ErrorReporter
import platform.ErrorUtils

import rs.lib.mp.RsError
import rs.lib.task2.Task2

import yo.lib.mp.gl.landscape.model.LandscapeManifest
import yo.lib.utils.IoUtils

class LandscapeManifestDiskLoadTask(
    url: Uri?,
) : Task2() {
    /**
     * Stays null until a parse succeeds; the parent task reads it from its finish listener, so it
     * must be set before loadFinished is posted.
     */
    var result: LandscapeManifest? = null
        private set
    private val myContext = AppContext.instance.context
    /**
     * A null URI is rejected here with RuntimeException, so the rest of the class can use url
     * without null checks.
     */
    val url: Uri = url ?: throw RuntimeException("url is null")

    private fun load() {
        val scheme = url.scheme
        // The string comparisons are case-sensitive, and a null scheme matches none of the three,
        // so it ends in the unexpected-scheme error.
        val fileNotContent = FILE.equals(scheme)
        val isContent = CONTENT.equals(scheme)
        val isAssets = ASSETS.equals(scheme)
        if (fileNotContent || isContent || isAssets) {
            var stream: InputStream? = null
            try {
                // Content URIs and plain files are zip archives, directories and assets hold the manifest itself
                if (isContent) {
                    stream = myContext.contentResolver.openInputStream(url)
                    // When no entry matches, the task fails with "Missing info zip entry" and
                    // returns early; finally still closes the stream.
                    result = findManifestInZip(stream) ?: run {
                        loadFinished(RsError("error", "Missing info zip entry"))
                        return
                    }
                } else if (isAssets) {
                    stream = ApplicationContextHolder.getContext().assets.open(url.host + url.path + "/landscape.ywlj")
                    result = LandscapeManifestIo.loadJson(stream)
                } else {
                    val filePath: String = checkNotNull(url.path)
                    val f = File(filePath)
                    // A directory is taken as an unpacked landscape; any other path is read as a
                    // zip archive.
                    if (f.isDirectory) {
                        stream = FileInputStream(File(filePath, "landscape.ywlj"))
                        result = LandscapeManifestIo.loadJson(stream)
                    } else {
                        stream = FileInputStream(f)
                        result = findManifestInZip(stream) ?: run {
                            loadFinished(RsError("error", "Missing info zip entry"))
                            return
                        }
                    }
                }
                loadFinished(null)
            } catch (e: IllegalStateException) {
                loadFinished(RsError("error", Localization.translate("Error"), e.message))
                return
            } catch (e: IllegalArgumentException) {
                // For a content URI whose archive no longer exists, a load error is reported and
                // ErrorReporter is skipped; every other case is reported with the url key.
                if (isContent) {
                    val info = checkNotNull(LandscapeArchive.fromUri(myContext, url))
                    if (!info.exists()) {
                        loadFinished(RsError("loadError", Localization.translate("Landscape load error")))
                        return
                    }
                }
                ErrorReporter.let {
                    it.setKey("url", url.toString())
                    it.report(e)
                }
                loadFinished(RsError("error", Localization.translate("Error"), e.message))
                return
            } catch (se: SecurityException) {
                val error = se.message
                // A "Permission Denial" message maps to a storageAccessDenied error that keeps the
                // original text as its details.
                var re = if (error != null && error.contains("Permission Denial")) {
                    RsError("storageAccessDenied", Localization.translate("Storage access denied")).also {  e->
                        e.setDetails(error)
                    }
                } else {
                    RsError("error", Localization.translate("Error"), se.message)
                }
                loadFinished(re)
            } catch (ioe: IOException) {
                loadFinished(RsError("error", Localization.translate("Error"), ioe.message))
            } catch (jex: JSONException) {
                // Only a directory source has its unparsable landscape.ywlj deleted; zip files and
                // content or asset sources are left in place.
                val path: String = checkNotNull(url.path)
                val f = File(path)
                if (f.isDirectory) {
                    removeBadFile(File(path, "landscape.ywlj"))
                }
                val jsonError = Localization.translate("Manifest JSON error: " + jex.message)
                loadFinished(RsError("error", jsonError))
            } finally {
                // Runs on the early returns as well, so the stream opened by any branch is closed.
                IoUtils.closeSilently(stream)
            }
        } else {
            // trimIndent strips the shared indentation and the blank first and last lines, leaving
            // the scheme line and the url line.
            loadFinished(RsError("error", ("\n     Unexpected scheme \"" + scheme + "\"\n     url: \"" + url + "\"\n     ").trimIndent()))
            return
        }
    }

    /**
     * Walks the entries in order and parses the first one whose name ends in "ywlj", reading
     * straight from the zip stream positioned at that entry. Returns null when the entries run
     * out.
     */
    private fun findManifestInZip(stream: InputStream?): LandscapeManifest? {
        val zis = ZipInputStream(stream)
        while (true) {
            val e = zis.nextEntry ?: break
            val name = e.name
            if (name.endsWith("ywlj")) return LandscapeManifestIo.loadJson(zis)
            zis.closeEntry()
        }
        return null
    }

    /**
     * Hands the result over to the thread controller, unless the task has already finished
     */
    private fun loadFinished(e: RsError? = null) {
        // The check runs on the controller thread. If the task has already finished, only the
        // running count is decremented, so it still balances the increment in doStart.
        threadController.post(object : app.config2.Task2 {
            override fun run() {
                if (isFinished()) {
                    Log2.runningThreadCount--
                    return
                }
                onLoadFinish(e)
            }
        })
    }

    private fun onLoadFinish(e: RsError? = null) {
        // Pairs with the increment in doStart. A cancelled task decrements and logs but calls
        // neither done nor errorFinish.
        Log2.runningThreadCount--
        log("onLoadFinish: ${url}, ok=${result != null}")
        if (isCancelled) return
        if (e != null) {
            errorFinish(e)
        } else {
            done()
        }
    }

    private fun removeBadFile(f: File) {
        if (!f.exists()) return
        Log2.logFormat("LandscapeManifestDiskLoadTask", "removeBadFile: %s", f.absolutePath)
        f.delete()
    }

    override fun doStart() {
        log("doStart: $url")
        // The counters are raised before the thread starts. An OutOfMemoryError from thread
        // creation is rethrown as a RuntimeException showing both counts.
        Log2.runningThreadCount++
        Log2.totalThreadCount++
        try {
            Thread { load() }.start()
        } catch (oom: OutOfMemoryError) {
            throw RuntimeException("\n    Looks like too many download threads, running=${Log2.runningThreadCount}, total=${Log2.totalThreadCount}\n    caused by ${ErrorUtils.format(oom)}\n    ".trimIndent())
        }
    }

    companion object {
        private const val FILE = "file"
        private const val CONTENT = "content"
        private const val ASSETS = "assets"
    }
}
