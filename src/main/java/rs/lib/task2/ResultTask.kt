package rs.lib.task2

/**
 * A ThreadTask that produces a value: doRun() does the work on a background thread and leaves
 * the value in result; the task finishes on its own thread controller afterwards.
 */
abstract class ResultTask<T> : ThreadTask() {
    abstract val result: T?
}
