package rs.lib.task2;

/**
 * Tells that a new task has been created and started, so listeners may follow it.
 */
public class NewTaskEvent extends TaskEvent {
    public NewTaskEvent(Task2 task) {
        super(TaskEventType.START);
        setTarget(task);
    }
}
