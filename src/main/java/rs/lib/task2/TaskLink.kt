package rs.lib.task2

/**
 * A child that stands for another task: it finishes when the target does, with the target's
 * error.
 */
class TaskLink(target: Task2?) : Task2() {
    var target: Task2? = target
        private set

    private val targetFinishListener = rs.lib.mp.event.EventListener<rs.lib.mp.event.Event> {
        onTargetFinish()
    }

    override fun doStart() {
        val task = target
        if (task == null || task.isFinished && !task.isRunning) {
            onTargetFinish()
            return
        }
        task.onFinishSignal.add2(targetFinishListener)
    }

    override fun doCancel() {
        target?.onFinishSignal?.remove3(targetFinishListener)
    }

    private fun onTargetFinish() {
        target?.onFinishSignal?.remove3(targetFinishListener)
        if (isFinished) return
        val error = target?.error
        if (error != null) errorFinish(error) else done()
    }
}
