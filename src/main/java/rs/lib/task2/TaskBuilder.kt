package rs.lib.task2

/**
 * Makes the task that a ThreadSwitchTask (and its kin) runs.
 */
fun interface TaskBuilder {
    fun build(): Task2
}
