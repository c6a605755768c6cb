/*
 * Runs a Task2 at most once per pending request through a controller's Deferrer. Its exceptions
 * are reported rather than thrown unless the debug flag is set. isIdle is false while a run is
 * pending. Every state change happens inside controller.addTask, and the same runnable instance is
 * the key for deferrer.remove.
 */
package rs.lib.thread

import app.config2.DebugFlags
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.config2.Task2

class ScheduledTask(
    private val function: Task2,
    private val taskName: String,
    controller: ThreadController?
) {
    constructor(validate: Task2, name: String) : this(validate, name, null)

    private val runnable: () -> Unit = {
        isIdle = true
        try {
            function.run()
        } catch (e: Exception) {
            if (DebugFlags.rethrowExceptions) throw e
            ErrorReporter.setTag("name", taskName)
            ErrorReporter.report(e)
        }
    }
    private val controller: ThreadController
    var isIdle = true
        private set
    private val deferrer: Deferrer

    init {
        // When no controller is passed in, the override is used, then the default.
        this.controller = controller ?: Dispatcher.threadControllerOverride() ?: Dispatcher.defaultThreadController()
        deferrer = this.controller.getScheduler()
    }

    fun start() {
        controller.addTask {
            // The queued body returns at once while isIdle is true, and isIdle starts as true.
            if (isIdle) return@addTask
            // On the controller thread, cancel's addTask runs inline, taking the queued run out
            // before running it here.
            cancel()
            runnable.invoke()
        }
    }

    fun cancel() {
        controller.addTask {
            if (isIdle) return@addTask
            isIdle = true
            deferrer.remove(runnable)
        }
    }

    fun onStep() {}
    fun scheduleRun() {
        controller.addTask {
            if (!isIdle) return@addTask
            isIdle = false
            // While paused, the task stays non-idle but is never queued, so further scheduleRun
            // calls are ignored until cancel, dispose or start.
            if (controller.isBusy) return@addTask
            deferrer.schedule(runnable, taskName)
        }
    }

    /** Drops a pending run (as cancel does, without waiting for the idle check). */
    fun dispose() {
        controller.addTask {
            isIdle = true
            deferrer.remove(runnable)
        }
    }
}
