package app.glthread

import android.opengl.GLSurfaceView
import app.config2.Task2
import rs.lib.mp.event.EventDispatcher
import rs.lib.thread.Deferrer
import rs.lib.thread.ThreadControllerBase
import rs.lib.thread.ThreadControllers

/**
 * Runs tasks on the GL thread: the thread that builds it (inside onSurfaceCreated). Tasks added
 * from that thread run at once; tasks from other threads wait in a queue that the renderer drains
 * once a frame through tick(), and a frame is requested for them. Delayed tasks are kept with their
 * due time and run by the first tick after it.
 */
class GlThreadController(private val surfaceView: GLSurfaceView) : ThreadControllerBase(), thread.ThreadController {
    private val lock = Any()
    private val queue = ArrayList<() -> Unit>()
    private val delayed = ArrayList<Pair<Long, () -> Unit>>()
    private val eventDispatcher = EventDispatcher<Any>()
    private val deferrer = Deferrer(this)
    private var disposed = false

    init {
        ThreadControllers.register(this, getThread())
    }

    override fun getEventDispatcher(): EventDispatcher<*>? = eventDispatcher

    override fun getScheduler(): Deferrer = deferrer

    override fun addTask(lambda: () -> Unit) {
        if (Thread.currentThread() === getThread()) {
            lambda.invoke()
            return
        }
        cancelTask(lambda)
    }

    /**
     * Queues the task for the next frame, even on the GL thread (the interface's name for
     * posting).
     */
    override fun cancelTask(lambda: () -> Unit) {
        synchronized(lock) {
            if (disposed) return
            queue.add(lambda)
        }
        surfaceView.requestRender()
    }

    override fun postRunnable(runnable: Task2) {
        cancelTask { runnable.run() }
    }

    override fun removeTask(lambda: () -> Unit) {
        synchronized(lock) {
            queue.remove(lambda)
            delayed.removeAll { it.second == lambda }
        }
    }

    override fun scheduleDelayed(lambda: () -> Unit, l: Long) {
        synchronized(lock) {
            if (disposed) return
            // Only the latest delay of the same lambda applies.
            delayed.removeAll { it.second == lambda }
            delayed.add(Pair(System.currentTimeMillis() + l, lambda))
        }
    }

    /**
     * Called by the renderer once a frame on the GL thread: runs the queued tasks and the delayed
     * tasks that are due, then dispatches the frame tick.
     */
    override fun tick() {
        val now = System.currentTimeMillis()
        val tasks: List<() -> Unit>
        synchronized(lock) {
            val due = delayed.filter { it.first <= now }
            delayed.removeAll(due)
            tasks = ArrayList(queue) + due.map { it.second }
            queue.clear()
        }
        for (task in tasks) {
            task.invoke()
        }
        eventDispatcher.dispatch(null)
    }

    /**
     * Drops the queued tasks; the controller then counts as finished (setPaused), so what lived
     * on the GL thread may be released from another thread.
     */
    override fun dispose() {
        synchronized(lock) {
            disposed = true
            queue.clear()
            delayed.clear()
        }
        setPaused(true)
        ThreadControllers.unregister(getThread())
    }
}
