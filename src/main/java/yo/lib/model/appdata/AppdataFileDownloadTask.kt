/*
 * Downloads an appdata file into filesDir/appdata/<first path segment>, with an extra load
 * directory under the cache dir. On start it registers with FilePurgeManager and records an
 * expiration of now plus expirationAgeMs before the download begins.
 */
package yo.lib.model.appdata

import app.alarms.DeviceUtils
import app.config2.AppContextHolder
import rs.lib.file.FileDownloadTask
import rs.lib.file.FilePurgeManager
import yo.lib.model.repository.YoRepository
import java.io.File

class AppdataFileDownloadTask(val path: String, val expirationAgeMs: Long) :
    FileDownloadTask(
        "http://files.example/" + path,
        File(AppContextHolder.instance.getContext().filesDir, "appdata/" + extractDirPath(path))
    ) {

    init {
        extraLoadDir =
            File(DeviceUtils.getCacheDirectory(AppContextHolder.instance.getContext()), "appdata/" + extractDirPath(path))
    }

    override fun doStart() {
        FilePurgeManager.addTask(this)
        YoRepository.appDataRepository.markFileUsage(path, expirationAgeMs)
        super.doStart()
    }

    companion object {
        /**
         * The path must contain "/", or indexOf returns -1 and substring throws; for example,
         * "textures/a.png" gives "textures".
         */
        private fun extractDirPath(relativePath: String): String {
            val i = relativePath.indexOf("/")
            return relativePath.substring(0, i)
        }
    }
}
