/*
 * Gets the manifest for one landscape id and records it in LandscapeInfoCollection. Local ids and
 * content URLs go straight to a child disk task. Any other id is first downloaded with
 * FileDownloadTask into its landscape directory, and after a successful download a disk task reads
 * that directory. Children are added in "successive" mode. The manifest is recorded only from the
 * disk task's finish listener, and only when it has a result.
 */
package yo.lib.gl.stage.landscape

import android.net.Uri

import java.io.File

import landscape.url.LandscapeUrls

import rs.lib.file.FileDownloadTask
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Event
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import rs.lib.task2.BaseTask

import yo.lib.gl.stage.landscape.photo.PhotoLandscape
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.mp.gl.landscape.model.LandscapeManifest

class LandscapeManifestLoadTask(val landscapeId: String) : BaseTask() {

    init {
        // Lets a failed load be retried, which goes through doRetry.
        userCanRetryAfterError = true
    }

    override fun doInit() {
        super.doInit()
        load(manual = false)
    }

    /**
     * For downloaded landscapes the cached directory is deleted with its contents before
     * reloading.
     */
    override fun doRetry(manual: Boolean) {
        // Only downloaded landscapes have a cache directory; removing it means the new download
        // starts from an empty directory.
        if (!LandscapeInfo.isLocal(landscapeId)) {
            val localDirPath = checkNotNull(composeLandscapeDirUrl().path)
            val localDir = File(localDirPath)
            if (localDir.exists()) {
                localDir.deleteRecursively()
            }
        }
        load(manual = manual)
    }

    private fun addDiskLoadTask(url: Uri) {
        val task = LandscapeManifestDiskLoadTask(url)
        task.onFinishSignal.add(object : EventListener<Event> {
            override fun onEvent(value: Event?) {
                // A failed disk load leaves the info collection untouched.
                val manifest = task.result ?: return
                onManifestLoaded(manifest, task.url)
            }
        })
        add(task, false, "successive")
    }

    internal fun afterDownload() {
        addDiskLoadTask(composeLandscapeDirUrl())
    }

    private fun composeLandscapeDirUrl(): Uri {
        val shortId = PhotoLandscape.parseShortId(landscapeId)
        val path = File(LandscapeUrls.buildLandscapePath(shortId)).absolutePath
        return Uri.parse("file://" + path)
    }

    private fun load(manual: Boolean) {
        if (LandscapeInfo.isLocal(landscapeId)) {
            addDiskLoadTask(Uri.parse(landscapeId))
        }
        else if (LandscapeInfo.isContentUrl(landscapeId)) {
            addDiskLoadTask(Uri.parse(landscapeId))
        } else {
            val shortId = PhotoLandscape.parseShortId(landscapeId)
            val url = LandscapeUrls.buildFileUrl(shortId, "landscape.ywlj")
            val toFile = File(LandscapeUrls.buildLandscapePath(shortId))
            val loadTask = FileDownloadTask(url, toFile)
            loadTask.manual = manual
            loadTask.onFinishCallback = object : Task2.FinishCallback {
                override fun onFinish(event: TaskEvent) {
                    // A failed download adds no disk task, so no manifest is recorded.
                    if (loadTask.isSuccess) {
                        afterDownload()
                    }
                }
            }
            add(loadTask, false, "successive")
        }
    }

    internal fun onManifestLoaded(manifest: LandscapeManifest, url: Uri) {
        // Creates and registers the info when it is missing, so the manifest is always stored.
        var info = LandscapeInfoCollection.get(landscapeId)
        if (info == null) {
            info = LandscapeInfo(landscapeId)
            LandscapeInfoCollection.put(info)
        }
        info.setManifest(manifest)
        if (FILE.equals(url.scheme, ignoreCase = true)) {
            info.setLocalPath(url.toString().replace("file://", ""))
        }
        if (ASSETS.equals(url.scheme, ignoreCase = true)) {
            info.setLocalPath(url.toString().replace("assets://", ""))
        }
    }

    companion object {
        private const val FILE = "file"
        private const val ASSETS = "assets"
    }
}
