/*
 * Opens the Uri as a zip stream and parses the landscape manifest entry into a LandscapeInfo keyed
 * by the Uri's string; null means no manifest was read.
 */
package actions

import android.net.Uri
import app.config2.Log2
import java.util.zip.ZipInputStream
import yo.lib.gl.stage.landscape.LandscapeManifestIo
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.utils.InputStreamHelper
import yo.lib.utils.IoUtils

class LandscapeInfoLoader {
    fun loadLandscapeInfo(streamHelper: InputStreamHelper, uri: Uri): LandscapeInfo? {
        var result: LandscapeInfo? = null
        var zipInputStream: ZipInputStream? = null

        try {
            zipInputStream = ZipInputStream(streamHelper.getInputStream(uri))

            // Entries are read in archive order and only the first one named landscape.ywlj is
            // parsed, so an archive without it returns null.
            while (true) {
                val entry = zipInputStream.getNextEntry() ?: break
                if (entry.getName() == "landscape.ywlj") {
                    val manifest = LandscapeManifestIo.loadJson(zipInputStream)
                    result = LandscapeInfo(uri.toString())
                    result.setManifest(manifest)
                    break
                }
            }
        } catch (e: Exception) {
            // Exceptions are logged, not rethrown, and the stream is closed in finally on every
            // path.
            Log2.error(e)
            e.printStackTrace()
        } finally {
            IoUtils.closeSilently(zipInputStream)
        }

        return result
    }
}
