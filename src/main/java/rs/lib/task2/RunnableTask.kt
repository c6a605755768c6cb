package rs.lib.task2

import rs.lib.thread.ThreadController
import rs.lib.thread.ThreadControllers

/**
 * Runs a piece of code as a task on the given thread controller (the main one when null): when
 * the task starts the code runs there, then the task finishes on its own thread. A task
 * cancelled before the code ran skips it.
 */
open class RunnableTask(targetController: ThreadController?, private val runnable: Runnable) : Task2() {
    val targetController: ThreadController = targetController ?: ThreadControllers.mainController

    override fun doStart() {
        targetController.addTask {
            if (isCancelled) return@addTask
            runnable.run()
            threadController.addTask {
                if (!isCancelled && !isFinished) done()
            }
        }
    }
}
