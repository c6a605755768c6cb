package app.image

import android.net.Uri
import rs.lib.task2.ThreadTask
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import java.io.File

/**
 * Builds a landscape's thumbnail file ([thumbnailPath], JPEG) from the photo in its archive
 * ([uri]) on a worker thread. [file] is the thumbnail afterwards, null when it could not be made.
 */
class LandscapeThumbnailTask(
    private val uri: Uri,
    private val width: Int,
    private val height: Int,
    private val info: LandscapeInfo,
    private val thumbnailPath: String
) : ThreadTask() {
    @Volatile
    var file: File? = null
        private set

    override fun doRun() {
        file = LandscapeThumbnailHelper().createThumbnail(uri, info, width, height, thumbnailPath)
    }

    override fun toString(): String = "LandscapeThumbnailTask(uri=$uri, thumb=$thumbnailPath)"
}
