package rs.lib.task2

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.thread.ThreadController
import rs.lib.thread.ThreadControllers

/**
 * Runs a task on another thread controller. At the start the builder makes the task there and
 * starts it; when it finishes, this task finishes on its own thread with the same outcome (error,
 * cancel or success). Cancelling this task cancels the built one on its thread.
 */
open class ThreadSwitchTask(targetController: ThreadController?, private val builder: TaskBuilder) : Task2() {

    /**
     * The controller the built task lives on; the main one when none was given.
     */
    val targetController: ThreadController = targetController ?: ThreadControllers.mainController

    /**
     * The task the builder made, null before the start.
     */
    @Volatile
    var task: Task2? = null
        private set

    private val taskFinishListener = EventListener<Event> { e ->
        val finished = (e as TaskEvent).task ?: return@EventListener
        threadController.addTask {
            onTaskFinish(finished)
        }
    }

    override fun doStart() {
        targetController.addTask {
            if (isCancelled) return@addTask
            val built = builder.build()
            task = built
            if (isCancelled) return@addTask
            built.onFinishSignal.add2(taskFinishListener)
            if (built.isFinished && !built.isRunning) {
                built.onFinishSignal.remove3(taskFinishListener)
                threadController.addTask { onTaskFinish(built) }
                return@addTask
            }
            if (!built.isRunning) built.start()
        }
    }

    override fun doCancel() {
        val built = task ?: return
        targetController.addTask {
            built.onFinishSignal.remove3(taskFinishListener)
            if (built.isRunning && built.isCancellable) built.cancel()
        }
    }

    override fun doRetry(restart: Boolean) {
        task = null
        doStart()
    }

    private fun onTaskFinish(built: Task2) {
        built.onFinishSignal.remove3(taskFinishListener)
        if (isFinished || !isRunning) return
        val error = built.error
        when {
            error != null -> errorFinish(error)
            built.isCancelled -> cancel()
            else -> done()
        }
    }
}
