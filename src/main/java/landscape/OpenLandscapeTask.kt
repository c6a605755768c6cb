package landscape

import android.net.Uri
import app.config2.AppContextHolder
import app.file.FileUtils
import rs.lib.mp.RsError
import rs.lib.task2.ThreadTask
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import java.io.File
import java.io.FileOutputStream

/**
 * Opens a landscape file picked through a content: URI (for example from a file manager or a
 * cloud drive): the content is copied, on a worker thread, into the app's own landscape folder,
 * because the content: permission ends with the picking activity. [resultUri] is the file: URI
 * of the copy, or null when the copy failed.
 */
class OpenLandscapeTask(private val uri: Uri) : ThreadTask() {

    var resultUri: Uri? = null
        private set

    init {
        name = "OpenLandscapeTask, uri=$uri"
    }

    override fun doRun() {
        val context = AppContextHolder.getContext()
        val dir = File(context.filesDir, LANDSCAPES_DIR)
        if (!dir.isDirectory && !dir.mkdirs()) {
            errorFinish(RsError("error", "Can't create folder, path=" + dir.path))
            return
        }
        // The same picked URI always lands in the same file, so picking it again replaces the copy.
        val file = File(dir, "content_" + Integer.toHexString(uri.toString().hashCode()) + "." + LandscapeInfo.FILE_EXTENSION)
        try {
            val input = context.contentResolver.openInputStream(uri)
            if (input == null) {
                errorFinish(RsError("error", "Can't open $uri"))
                return
            }
            input.use { src ->
                FileOutputStream(file).use { dst -> FileUtils.copyStream(src, dst) }
            }
            resultUri = Uri.fromFile(file)
        } catch (e: Exception) {
            file.delete()
            errorFinish(RsError("error", "Can't copy $uri, " + e.message))
        }
    }

    companion object {
        private const val LANDSCAPES_DIR = "landscapes"
    }
}
