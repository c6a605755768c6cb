/*
 * Writes a photo's landscape to storage on a worker thread through a PhotoSaver and, after
 * success, may record the saved path on the landscape info. The saver is chosen at construction:
 * FileStorageSaver by default, or DocumentPhotoSaver when AppGlobals is initialized, which also
 * marks the photo data as edited. doStart fills in a default horizon level, doRun performs the
 * save, and doFinish copies the path.
 */
package app.bitmapcache

import app.photo.PhotoData
import app.photo.PhotoLandscapeHelper
import app.storage.AppGlobals
import photo.save.DocumentPhotoSaver
import photo.save.FileStorageSaver
import photo.save.PhotoSaver
import core.AppContext
import rs.lib.mp.RsError
import rs.lib.task2.TaskEvent
import rs.lib.task2.ThreadTask
import valdero.log.ValdeRoLogger

/**
 * Saves the landscape of the photo data with a photo saver.
 */
class SaveLandscapeTask(private val photoData: PhotoData, targetPath: String?) : ThreadTask() {
    var overwrite: Boolean = false

    /** The source photo (a camera shot made for this landscape) is deleted once the landscape is saved. */
    var removeSource: Boolean = false
        set(value) {
            field = value
            // Forwarded to the saver, so whether the saver owns the source follows this flag.
            saver!!.setOwnsSource(value)
        }


    private var savedPath: String? = null

    private var saver: PhotoSaver? = null

    init {
        this.saver = FileStorageSaver(this.photoData, targetPath)
        if (AppGlobals.initialized) {
            this.photoData.isEdited = true
            this.saver = DocumentPhotoSaver(this.photoData, targetPath)
        }
        this.saver!!.setOwnsSource(this.overwrite)
        val hostContext = AppContext.Instance.get()!!.context
        PhotoLandscapeHelper(hostContext)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)

        ValdeRoLogger.logInfo("SaveLandscapeTask", "onPostExecute: result=%s", this.savedPath)
        if (!this.isSuccess) {
            return
        }
        // Only unedited photo data gets localPath. Because the constructor marks the data edited
        // whenever it picks DocumentPhotoSaver, a document save never records a path here.
        if (!photoData.isEdited) {
            val landscapeInfo = photoData.landscapeInfo
            if (landscapeInfo != null) {
                landscapeInfo.localPath = this.savedPath
            }
        }
    }

    override fun doRun() {
        ValdeRoLogger.logInfo("SaveLandscapeTask", "doInBackground:")
        val startTime = System.currentTimeMillis()
        this.savedPath = this.saver!!.save()
        // A save that returns without setting saved ends the task with an error, so doFinish skips
        // the path update.
        if (!this.saver!!.saved) {
            errorFinish(RsError("SaveError", "Error saving landscape"))
        }
        ValdeRoLogger.logInfo("SaveLandscapeTask", "doInBackground: finished in %d ms", System.currentTimeMillis() - startTime)
    }

    override fun doStart() {
        val manifest = checkNotNull(photoData.landscapeInfo).manifest
        val view = manifest.defaultView
        // Gives the default view a horizon level of 500 before the thread starts, unless one is
        // already set; a missing landscapeInfo throws here.
        if (!view.isHorizonLevelSet) {
            view.horizonLevel = 500
        }
        super.doStart()
    }

   companion object
}
