package rs.lib.task2

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * Waits delayMs after the start, then starts the task and finishes when it does, with its
 * error. Cancelling stops the wait or cancels the task.
 */
open class DelayTask(private val delayMs: Long, val task: Task2) : Task2() {

    constructor(delayMs: Int, task: Task2) : this(delayMs.toLong(), task)

    private val delayAction: () -> Unit = { onDelayEnd() }

    private val taskFinishListener = EventListener<Event> { onTaskFinish() }

    override fun doStart() {
        threadController.scheduleDelayed(delayAction, delayMs)
    }

    private fun onDelayEnd() {
        if (!isRunning) return
        task.onFinishSignal.add2(taskFinishListener)
        if (task.isFinished && !task.isRunning) {
            onTaskFinish()
            return
        }
        if (!task.isRunning) task.start()
    }

    private fun onTaskFinish() {
        task.onFinishSignal.remove3(taskFinishListener)
        if (!isRunning) return
        val error = task.error
        if (error != null) errorFinish(error) else done()
    }

    override fun doCancel() {
        threadController.removeTask(delayAction)
        task.onFinishSignal.remove3(taskFinishListener)
        if (task.isRunning && task.isCancellable) task.cancel()
    }
}
