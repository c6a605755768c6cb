package rs.lib.task2

/**
 * A group of save steps; steps added as "successive" run one after another.
 */
open class SaveTask : TaskGroup()
