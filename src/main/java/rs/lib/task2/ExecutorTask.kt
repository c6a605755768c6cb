/*
 * A task that runs doRun() on the given Executor and then posts done() back to its thread
 * controller. It skips the run if cancelled first, and skips done() if the task already finished.
 */
package rs.lib.task2

import java.util.concurrent.Executor

/**
 * Вызывает doRun в заданном экзекьюторе.
 */
abstract class ExecutorTask<T>(val executor:Executor) : Task2() {


    var result: T? = null

    protected abstract fun doRun()

    /// private
    private var onExecute = Runnable {
        if (isCancelled) return@Runnable
        doRun()
        threadController.postRunnable {
            if (isFinished) return@postRunnable
            done()
        }
    }

    /// override
    override fun doStart() {
        executor.execute(onExecute)
    }
}
