package yo.notification

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.task2.TaskGroup

/**
 * Waits for the weather load group of a weather update worker and reports its outcome to the
 * worker, once.
 */
class TaskFinishListener(
    private val group: TaskGroup,
    private val worker: AbstractWeatherUpdateWorker,
) : EventListener<Event> {
    override fun onEvent(e: Event) {
        group.onFinishSignal.remove(this)
        worker.onTaskGroupFinished(group)
    }
}
