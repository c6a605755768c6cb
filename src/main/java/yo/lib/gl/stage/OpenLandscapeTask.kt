/*
 * Opens a landscape on a host through a child load task. doInit builds a load task for the id with
 * LandscapeLoadTaskFactory, attaches a finish callback and passes the task to add. When the load
 * finishes, the callback installs the result on the host and requests a render update; a cancelled
 * load leaves the host unchanged.
 */
package yo.lib.gl.stage

import app.config2.ErrorReporter
import rs.lib.task2.Task
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import yo.lib.gl.stage.landscape.LandscapeLoadTask
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory

class OpenLandscapeTask(private val landscapeHost: LandscapeHost, val landscapeId: String) : Task() {
    @JvmField
    var isPreview = false
    private var landscapeLoadTask: LandscapeLoadTask? = null
    /**
     * On finish, the stored task must still be present, otherwise the state error is reported. A
     * cancelled load only drops the reference. In every other case the host receives t.landscape,
     * including when the load did not succeed, and context.dirty is true only for a successful
     * preview load.
     */
    private val onLoadFinish = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val t = landscapeLoadTask
            if (t == null) {
                ErrorReporter.setExtra("landscapeId", landscapeId)
                ErrorReporter.report(IllegalStateException("landscapeLoadTask is null"))
                return
            }
            if (t.isCancelled) {
                landscapeLoadTask = null
                return
            }
            val context = landscapeHost.context
            context.dirty = isPreview && t.isSuccess
            val landscape = t.landscape
            landscapeHost.landscape = landscape
            landscapeLoadTask = null
            context.renderer.threadController.scheduler.requestUpdate()
        }
    }

    init {
        // Ids containing '#' are rejected at construction; the id is attached to the error report
        // before the throw.
        if (landscapeId.contains("#")) {
            ErrorReporter.setExtra("landscapeId", landscapeId)
            throw IllegalArgumentException("unexpected landscape id")
        }
        name = "OpenLandscapeTask, landscapeId=$landscapeId"
    }

    override fun doInit() {
        val t = LandscapeLoadTaskFactory.build(landscapeHost.context, landscapeId)
        // The task is stored before the callback is attached because onLoadFinish reads
        // landscapeLoadTask and reports an error when it is null.
        landscapeLoadTask = t
        t.onFinishCallback = onLoadFinish
        add(t)
    }
}
