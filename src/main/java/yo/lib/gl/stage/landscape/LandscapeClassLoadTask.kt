/*
 * Loads a landscape by id through two chained child tasks. First the landscape info is synced to
 * the main info. Only on success is the landscape built from that info's builder, initialised with
 * the context, and given its preload task as the next child. On finish, the load time is logged
 * once a landscape exists, and that landscape is disposed if the task was cancelled.
 */
package yo.lib.gl.stage.landscape

import app.landscape4.LandscapeContext
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import app.config2.Dispatcher
import app.config2.Log2
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.model.LandscapeInfo

class LandscapeClassLoadTask(context: LandscapeContext, landscapeId: String) : LandscapeLoadTask(context, landscapeId) {
    lateinit var glInfo: LandscapeInfo
    /**
     * Set only after the landscape is built and initialised, so doFinish never touches the
     * lateinit landscape before it is assigned.
     */
    var isLandscapeCreated = false

    init {
        name = "LandscapeClassLoadTask, landscapeId=" + this.landscapeId
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (isLandscapeCreated) {
            Log2.log("\"" + checkNotNull(landscape.info).getManifest().name + "\" landscape load time: " + (Dispatcher.now() - startMs) / 1000f + " sec")
        }
        if (isCancelled && isLandscapeCreated) {
            landscape.dispose()
        }
    }

    override fun doInit() {
        super.doInit()
        glInfo = LandscapeInfo(landscapeId)
        val glInfoInitTask = glInfo.syncToMainInfo()
        glInfoInitTask.onFinishCallback = object : Task2.Callback {
            override fun onFinish(event: TaskEvent) {
                // On failure no landscape is built and isLandscapeCreated stays false.
                if (!glInfoInitTask.isSuccess) return

                val landscape = checkNotNull(checkNotNull(glInfo.getLandscapeBuilder())() as Landscape?)
                this@LandscapeClassLoadTask.landscape = landscape
                landscape.init(this@LandscapeClassLoadTask.context, glInfo)
                isLandscapeCreated = true
                val preloadTask = landscape.createPreloadTask()
                add(preloadTask, false)
            }
        }
        add(glInfoInitTask, false)
    }
}
