package rs.lib.task2

/**
 * Runs its children with at most maxParallel of them at once; the others wait for a free place
 * in the order they were added.
 */
open class ParallelTask(maxParallel: Int) : CompositeTask() {
    init {
        this.maxParallel = maxParallel
    }
}
