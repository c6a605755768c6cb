/*
 * Opens a landscape identified by a URI and fills a PhotoResult that describes it. doInit looks up
 * the LandscapeInfo keyed by the URI string, or creates one, and registers it in
 * LandscapeInfoCollection. If that info already has a manifest, the status is computed at once.
 * Otherwise a child LoadManifestTask reads the manifest from the zip behind the URI, stores it on
 * the info and then computes the status. Callers read the outcome through photoResult once the
 * task finishes.
 */
package app.bitmapcache

import android.content.Context
import android.net.Uri
import app.core.HostController
import app.landscape8.PhotoResult
import app.math.AppUtil
import app.config2.Log2
import rs.lib.task2.ResultTask
import rs.lib.task2.Task
import valdero.log.ValdeRoLogger
import yo.lib.gl.stage.landscape.LandscapeManifestIo
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.mp.gl.landscape.model.LandscapeManifest
import yo.lib.utils.InputStreamHelper
import java.util.zip.ZipInputStream

class LandscapeLoadTask(private val uri: Uri) : Task() {

    private var result = PhotoResult()

    private var info: LandscapeInfo? = null

    val photoResult: PhotoResult?
        get() = result

    private fun getContext(): Context {
        return HostController.geti().context
    }

    /**
     * Scans the zip entries in order and parses the first one whose name ends in "ywlj" as JSON.
     * It returns null when the stream cannot be opened, no entry matches or parsing throws; when
     * the stream cannot be opened it also resets result with type -1. The zip stream is closed in
     * every case after it is opened.
     */
    private fun readManifestFromZip(): LandscapeManifest? {
        AppUtil.assertNotWorkerThread()
        val stream = InputStreamHelper.getInputStream(this.getContext(), this.uri)
        if (stream == null) {
            result = PhotoResult()
            result.isDefault = false
            result.type = -1
            return null
        }
        val zipStream = ZipInputStream(stream)
        try {
            while (true) {
                val entry = zipStream.nextEntry
                if (entry == null) return null
                var name = entry.name
                if (name.endsWith("ywlj")) break
                zipStream.closeEntry()
            }
            return LandscapeManifestIo.loadJson(zipStream)
        } catch (e: Exception) {
            Log2.logException(e)
            result = PhotoResult()
            result.isDefault = false
            return null
        } finally {
            try {
                zipStream.close()
            } catch (e: Exception) {
                Log2.logException(e)
            }
        }
    }

    /**
     * isDefault ends up true only when info has a manifest; in that case isEnabled is true only
     * for URIs with the content scheme.
     */
    private fun updateStatus() {
        result.isDefault = true
        if (info == null || !info!!.hasManifest) {
            result.isDefault = false
            return
        }
        result.isLoaded = false
        result.isEnabled = this.uri.scheme == "content"
    }

    override fun doInit() {
        ValdeRoLogger.logMessage("OpenLandscapeTask", "opening " + uri + " ...")
        val id = this.uri.toString()
        var info = LandscapeInfoCollection.get(id)
        if (info == null) {
            info = LandscapeInfo(id)
        }
        this.info = info
        // Registration happens only for a new id, so an existing collection entry is never
        // replaced.
        if (LandscapeInfoCollection.get(id) == null) {
            LandscapeInfoCollection.put(info)
        }
        result.landscapeInfo = info
        if (info!!.hasManifest) {
            updateStatus()
            return
        }
        val task = LoadManifestTask()
        // Runs after the child task finishes. A null manifest leaves info unchanged, so
        // updateStatus then marks the result as not default.
        task.onFinishSignal.addOnceFunction { e: rs.lib.mp.event.Event? ->
            val manifest = task.result
            if (manifest != null) {
                info.manifest = manifest
            }
            updateStatus()
        }
        this.add(task)
    }


    inner class LoadManifestTask : ResultTask<LandscapeManifest?>() {
        private var manifest: LandscapeManifest? = null

        override val result: LandscapeManifest?
            get() = this.manifest

        override fun doRun() {
            this.manifest = readManifestFromZip()
        }
    }
}
