package rs.lib.task2

/**
 * A list of tasks run as one; children are added from outside.
 */
open class TaskList : CompositeTask()
