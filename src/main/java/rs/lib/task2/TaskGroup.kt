package rs.lib.task2

/**
 * A CompositeTask used as a plain container: children are added from outside.
 */
open class TaskGroup : CompositeTask()
