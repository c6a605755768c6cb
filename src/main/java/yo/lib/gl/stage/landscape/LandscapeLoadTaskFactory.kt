/*
 * Chooses a load task for a landscape id. Ids containing "#" are reported and rejected. After
 * PlainLandscape.resolve, absolute URLs and slash-containing paths load as photo landscapes, and
 * any other id loads as a class landscape.
 */
package yo.lib.gl.stage.landscape

import android.net.Uri
import app.file.FileUtils
import app.landscape4.LandscapeContext
import app.config2.ErrorReporter
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeLoadTask

object LandscapeLoadTaskFactory {
    @JvmStatic
    fun build(context: LandscapeContext, landscapeId: String): LandscapeLoadTask {
        if (landscapeId.contains("#")) {
            ErrorReporter.instance.report("landscapeId", landscapeId)
            throw IllegalArgumentException("unexpected landscape id")
        }
        val id = PlainLandscape.resolve(landscapeId)
        // Urls ("assets://...", "file://...", "content://...") go first, since they contain "/" too.
        if (FileUtils.isAbsoluteUrl(id)) {
            return PhotoLandscapeLoadTask(context, Uri.parse(id))
        } else if (id.contains("/")) {
            val uri = Uri.parse("file://$id")
            return PhotoLandscapeLoadTask(context, uri)
        }
        return LandscapeClassLoadTask(context, id)
    }

}
