package app.photoload

import app.config2.AppContextHolder
import app.photo.PhotoData
import app.photo.PhotoLandscapeHelper
import rs.lib.mp.RsError
import rs.lib.task2.ThreadTask
import valdero.log.ValdeRoLogger
import yo.valdero.mp.core.NotEnoughMemoryException
import java.io.IOException

/**
 * Loads the photo and mask bitmaps of the photo landscape being edited, on a worker thread.
 * [requestId] tells the caller which request this load answers; [forShareOrSave] marks a load made
 * to share or save the landscape rather than to show it. On success [result] is the same PhotoData
 * with its bitmaps set; a failed load finishes with an error and leaves it null.
 */
class PhotoLoadTask(
    private val photoData: PhotoData,
    val requestId: Int,
    val forShareOrSave: Boolean,
) : ThreadTask() {
    var result: PhotoData? = null
        private set

    override fun doRun() {
        val helper = PhotoLandscapeHelper(AppContextHolder.getContext())
        try {
            result = helper.loadPhotoOrLandscape(photoData)
        } catch (e: NotEnoughMemoryException) {
            ValdeRoLogger.logError("PhotoLoadTask", "doRun: not enough memory, %s", e.message)
            errorFinish(RsError("memory", "Not enough memory"))
        } catch (e: IOException) {
            ValdeRoLogger.logError("PhotoLoadTask", "doRun: %s", e.message)
            errorFinish(RsError("io", "Error loading photo"))
        }
    }
}
