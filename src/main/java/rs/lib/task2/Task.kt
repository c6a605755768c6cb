package rs.lib.task2

/**
 * The name many callers use for a task made of child tasks (doInit() and add()): CompositeTask.
 */
typealias Task = CompositeTask
