/*
 * Keeps at most one pending purge task and starts it only when no registered file task is still
 * running. File tasks register through addTask into a shared composite queue. schedulePurge
 * cancels any earlier purge and stores the new one. It then either starts the purge at once or
 * waits for the queue's finish signal. The stored task is cleared when it finishes.
 * createTimeoutTask wraps the stored task in a TimeoutTask with a 5000 value, and its timeout
 * signal throws or reports an error.
 */
package rs.lib.file

import app.config2.Log2
import app.config2.DebugFlags
import app.config2.ErrorReporter
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.task2.CompositeTask
import rs.lib.task2.Task2
import rs.lib.task2.TimeoutTask

/**
 * Runs the purge task once all registered file tasks have finished.
 */
object FilePurgeManager {
    private val taskQueue = CompositeTask()
    private var purgeTask: Task2? = null
    init {
        taskQueue.setWatcher(true)
    }

    private fun purge() {
        Log2.info("FilePurgeManager.purge()")
        val task = this.purgeTask ?: error("Required value was null.")
        // A purge task can be started only once, so a task that is already running or finished
        // fails these checks.
        check(!task.isRunning) { "purge task running" }
        check(!task.isFinished) { "purge task finished" }
        task.onFinishSignal.add(PurgeFinishListener())
        task.start()
    }

    fun createTimeoutTask(): TimeoutTask? {
        // Returns null when no purge is scheduled, so callers then add no timeout task.
        val timeoutTask = this.purgeTask ?: return null
        val timeout = TimeoutTask(5000L, timeoutTask)
        timeout.finishOnTimeout = true
        timeout.onTimeoutSignal.add(PurgeTimeoutListener())
        return timeout
    }

    /**
     * Registers a running file task; a scheduled purge waits until the queue has finished.
     */
    fun addTask(task: Task2) {
        // The task's description is attached to error reports before the check below throws for a
        // task that is not running.
        if (!task.isRunning) ErrorReporter.setExtra("task", task.toString())
        check(task.isRunning) { "Task is not running" }
        taskQueue.add(task)
    }

    fun getTasks(): CompositeTask = taskQueue

    fun schedulePurge(newTask: Task2) {
        val prevTask = this.purgeTask
        if (prevTask != null) {
            // An earlier purge is cancelled and replaced, so only the newest scheduled task is
            // kept.
            prevTask.cancel()
        }
        this.purgeTask = newTask

        // Every call made while the queue runs attaches another listener; each listener compares
        // against the stored task, so after several calls only the latest task is started.
        if (!taskQueue.isRunning) purge()
        else taskQueue.onFinishSignal.add(PurgeRescheduleListener(newTask))
    }

    private class PurgeFinishListener : EventListener<Event> {
        override fun onEvent(e: Event?) {
            Log2.info("FilePurgeManager, purge finished")
            // Clearing the field makes createTimeoutTask return null and lets the next
            // schedulePurge skip the cancel step.
            purgeTask = null
        }
    }

    private class PurgeTimeoutListener : EventListener<Any> {
        override fun onEvent(o: Any) {
            val e = IllegalStateException("File purge timeout")
            // With DebugFlags.throwOnError the timeout throws from inside the listener; otherwise
            // it is only sent to ErrorReporter.
            if (DebugFlags.throwOnError) throw e
            else ErrorReporter.report(e)
        }
    }

    private class PurgeRescheduleListener(private val task: Task2) : EventListener<Event> {
        override fun onEvent(e: Event?) {
            // Only the most recently scheduled purge task is started
            if (purgeTask === task) purge()
        }
    }
}
