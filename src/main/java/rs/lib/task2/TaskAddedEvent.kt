package rs.lib.task2

/**
 * Tells that a task has been added to a queue, so listeners may follow it.
 */
class TaskAddedEvent(task: Task2) : TaskEvent(TaskEvent.TaskEventType.START) {
    init {
        target = task
    }
}
