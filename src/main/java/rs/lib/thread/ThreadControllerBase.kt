package rs.lib.thread

import app.config2.Dispatcher
import app.config2.Log2

abstract class ThreadControllerBase: ThreadController {
    private var paused = false

    // Fails when called from a thread other than the owning one (unless paused)
    override fun runPending() {
        // While paused (setPaused(true)), isBusy is true, so this check passes on any thread.
        if (!isRunning) {
            Log2.log("thread=$thread, currentThread=${Thread.currentThread()}")
            throw IllegalThreadStateException("Unexpected thread")
        }
    }

    /**
     * Lazy, so no ticker is created until taskQueue is first read.
     */
    private val primaryTicker = lazy { Dispatcher.createPrimaryTicker() }
    override fun getTaskQueue() = primaryTicker.value

    private val secondaryTicker = lazy { Dispatcher.createSecondaryTicker() }
    @Synchronized
    override fun setPaused(paused: Boolean) {
        this.paused = paused
    }

    override fun isRunning(): Boolean =
        isBusy || thread === Thread.currentThread()
    @Synchronized
    override fun isBusy(): Boolean = paused

    /**
     * Captured at construction, so the owning thread is whichever thread built this controller.
     */
    private val thread = Thread.currentThread()
    fun getThread(): Thread {
        return thread
    }

    override fun getPendingQueue() = secondaryTicker.value
}
