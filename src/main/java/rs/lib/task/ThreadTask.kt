/*
 * Runs doRun on a new thread each time the task starts. Completion is then posted back to the
 * task's thread controller, and the error that doRun stored decides between errorFinish and done.
 */
package rs.lib.task

import app.config2.TaskRunnable
import rs.lib.mp.RsError
import rs.lib.task2.Task2

abstract class ThreadTask<T> : Task2() {
    var result:T? = null
    protected var threadError: RsError? = null

    protected abstract fun doRun()

    override fun doStart() {
        Thread(onExecute, "ThreadTask thread").start()
    }

    /**
     * doRun runs off the task's thread; subclasses record results in result and failures in
     * threadError.
     */
    var onExecute = Runnable {
        doRun()
        // hand the outcome back to the task's own thread controller
        getThreadController().post(object : TaskRunnable() {

            override fun run() {
                // If the task already finished meanwhile, the outcome is dropped.
                if (isFinished()) return
                val error = threadError
                // A recorded error takes precedence over normal completion.
                if (error != null) {
                    this@ThreadTask.errorFinish(error)
                    return
                }
                this@ThreadTask.done()
            }
        })
    }
}
