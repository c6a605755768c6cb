package rs.lib.task2

/**
 * Base of tasks that do their work through child tasks added with add().
 */
abstract class BaseTask : CompositeTask()
