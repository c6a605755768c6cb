package rs.lib.task2

/**
 * A TaskGroup under the name some callers use.
 */
open class GroupTask : TaskGroup()
