/*
 * A task whose errorFinish() only records the error while the background run goes on. When the
 * execution completes, the task finishes through Task2.errorFinish with that error, or calls
 * done() when none was recorded, and does nothing if it was cancelled meanwhile.
 */
package rs.lib.task2

import rs.lib.mp.RsError

/**
 * Runs doRun() through a CoroutineTaskExecution and completes the task
 * on its thread controller afterwards.
 */
abstract class ThreadTask:Task2() {

    private var wasDoneCalled = false

    private var pendingError:RsError?=null

    abstract fun doRun()

    private fun threadRun() {
        doRun()
    }

    /**
     * Stops the execution so its completion is dropped; Task2.cancel() then finishes the task
     * itself.
     */
    override fun doCancel() {
        threadController.runPending()
        execution.cancel()
    }

    override fun doStart() {
        threadController.runPending()
        execution= CoroutineTaskExecution(object:AbstractTask() {
            override fun onComplete() {
                if (this@ThreadTask.isCancelled) return
                val e=this@ThreadTask.pendingError
                if (e==null) {
                    this@ThreadTask.wasDoneCalled=true
                    this@ThreadTask.done()

                }
                else super@ThreadTask.errorFinish(e)
            }
            override fun onRun() {
                this@ThreadTask.threadRun()
            }
        })
        // The execution uses the task's own controller, so completion runs where the task was
        // created.
        execution.threadController=threadController
        execution.start()
    }

    override fun errorFinish(error: RsError) {
        this.pendingError = error
    }


    lateinit var execution:CoroutineTaskExecution
}
