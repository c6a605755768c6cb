/*
 * Loads a photo landscape for a context. On init it creates a PhotoLandscape, initializes it with
 * a fresh placeholder manifest and runs the landscape's preload task as a non-progressable child.
 * A cancelled load disposes that landscape.
 */
package yo.lib.gl.stage.landscape.photo

import android.net.Uri

import app.device.DeviceInfo
import app.landscape4.LandscapeContext

import rs.lib.task2.TaskEvent

import yo.lib.gl.stage.landscape.LandscapeLoadTask
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeManifest

class PhotoLandscapeLoadTask(context: LandscapeContext, private val url: Uri) : LandscapeLoadTask(context, url.toString()) {

    init {
        context.getRenderer().threadController.checkThread() // must be called on the context's thread
        name = "PhotoLandscapeLoadTask, uri:$url"
    }

    private fun createCleanInfo(): LandscapeInfo {
        val density = DeviceInfo.density
        val info = LandscapeInfo(url.toString())

        // clean landscape manifest with a default view configuration
        val manifest = LandscapeManifest()
        val view = manifest.defaultView
        view.wantSky = true
        // The size scales with screen density; for example, density 2.0 gives 2048 by 768*2 =
        // 1536.
        view.width = (1024 * density).toInt()
        view.height = (768 * density).toInt()
        info.setManifest(manifest)
        return info
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (isCancelled) {
            // Releases the landscape created in doInit when the load was cancelled.
            landscape?.dispose()
        }
    }


    override fun doInit() {
        super.doInit()
        val landscape: Landscape = PhotoLandscape(url)
        val info = createCleanInfo()
        landscape.init(context, info)
        val task = landscape.createPreloadTask()
        task.progressable = false
        add(task, false)

        // Stored only after its preload task has been added as a child.
        this.landscape = landscape
    }

}
