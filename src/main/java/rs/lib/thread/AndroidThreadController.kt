/*
 * Runs work on the thread of an Android Handler. Lambdas are posted to the handler, and the
 * Runnable posted for each lambda is kept in a map keyed by that lambda so it can later be removed
 * or replaced. addTask runs the lambda inline when isRunning holds and posts it otherwise.
 * scheduleDelayed keeps at most one pending delayed run per lambda.
 */
package rs.lib.thread

import android.os.Handler
import android.os.Looper
import app.config2.Log2
import app.config2.Task2
import rs.lib.mp.event.EventDispatcher

class AndroidThreadController(private val handler: Handler) : ThreadControllerBase() {
    override fun getEventDispatcher(): EventDispatcher<*>? {
        return null
    }

    override fun dispose() {
        // This removes the entry for the thread of this controller's handler looper.
        ThreadControllers.unregister(handler.looper.thread)
    }

    /** Stops the controller; [force] also drops the tasks still queued on its handler. */
    fun stop(force: Boolean) {
        if (force) handler.removeCallbacksAndMessages(null)
        dispose()
    }

    override fun addTask(lambda: () -> Unit) {
        // The lambda runs inline only on the controller's own thread or while paused. Anywhere
        // else it is posted through cancelTask.
        if (isRunning) {
            lambda.invoke()
            return
        }
        cancelTask(lambda)
    }

    private val deferrer = Deferrer(this)
    override fun getScheduler(): Deferrer {
        return deferrer
    }

    override fun removeTask(lambda: () -> Unit) {
        // This finds only runs still pending through cancelTask or scheduleDelayed. A run that has
        // already fired has removed its own entry, so this returns without touching the handler.
        val runnable = synchronized(runnables) { runnables.remove(lambda) }
        if (runnable == null) return
        handler.removeCallbacks(runnable)
    }

    override fun postRunnable(runnable: Task2) {
        handler.post(Runnable { runnable.run() })
    }

    private val runnables = HashMap<() -> Unit, Runnable>()
    override fun cancelTask(lambda: () -> Unit) {
        val runnable =
            object : Runnable {
                override fun run() {
                    lambda.invoke()
                    synchronized(runnables) {
                        // The identity check stops an earlier runnable from removing the entry of
                        // a newer runnable posted later for the same lambda.
                        if (runnables[lambda] === this) runnables.remove(lambda)
                    }
                }
            }
        synchronized(runnables) { runnables[lambda] = runnable }
        handler.post(runnable)
    }

    override fun scheduleDelayed(lambda: () -> Unit, l: Long) {
        val runnable = synchronized(runnables) { runnables.get(lambda) }
        // A second call with the same lambda before the first one fires drops the earlier run, so
        // only the newest delay counts.
        if (runnable != null) {
            Log2.log("same lambda, removed current runnable")
            handler.removeCallbacks(runnable)
        }
        val runnable2 = Runnable {
            synchronized(runnables) { runnables.remove(lambda) }
            lambda.invoke()
        }
        synchronized(runnables) { runnables.put(lambda, runnable2) }
        handler.postDelayed(runnable2, l)
    }

    override fun tick() {

    }
}
