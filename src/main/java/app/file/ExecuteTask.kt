/*
 * Binds tasks to the shared single-thread IoExecutor; execute wraps a plain Runnable in such a
 * task and starts it before returning.
 */
package app.file

import rs.lib.task2.ExecutorTask

abstract class ExecuteTask<T> : ExecutorTask<T>(IoExecutor.instance.getExecutor()) {
    companion object {
        @JvmStatic
        fun <T> execute(r: Runnable) : ExecuteTask<T> {
            val task = object : ExecuteTask<T>() {
                override fun doRun() {
                    r.run()
                }
            }
            task.start()
            return task
        }
    }
}
