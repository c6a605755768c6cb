package thread

import app.config2.Dispatcher
import rs.lib.thread.Deferrer

/**
 * A thread controller that can be stopped, as the landscape surface's render thread. It adds to
 * rs.lib.thread.ThreadController only what stopping needs.
 */
interface ThreadController : rs.lib.thread.ThreadController {
    /**
     * Stops running tasks; [force] drops the tasks still queued.
     */
    fun stop(force: Boolean) {
        dispose()
    }

    fun dispose(force: Boolean) {
        dispose()
    }

    /**
     * The deferred-call scheduler of this thread.
     */
    fun getTimer(): Deferrer = getScheduler()

    companion object {
        /**
         * The controller of the calling thread, the main one when the thread has none.
         */
        @JvmStatic
        fun get(): rs.lib.thread.ThreadController = Dispatcher.currentThread()
    }
}
