package app.config2

import android.os.Looper
import app.datetime.Calendar2
import rs.lib.thread.ThreadController
import rs.lib.thread.ThreadControllers
import java.util.concurrent.atomic.AtomicLong

/**
 * Where code finds the thread controllers (the main thread's, the calling thread's) and the
 * clock. The main controller is registered when the app starts (core.AppContext.init).
 */
object Dispatcher {
    private val idCounter = AtomicLong(0)

    /** A controller that overrides the calling thread's one (tests); null = none. */
    @JvmStatic
    @Volatile
    var override: ThreadController? = null

    // --- the clock ---

    /** Milliseconds since the epoch. */
    @JvmStatic
    fun now(): Long = System.currentTimeMillis()

    @JvmStatic
    fun currentTime(): Long = now()

    @JvmStatic
    fun currentTimeMillis(): Long = now()

    @JvmStatic
    fun currentTimeMs(): Long = now()

    @JvmStatic
    fun getTimeMillis(): Long = now()

    @JvmStatic
    val timeMs: Long
        get() = now()

    /** A new id, unique in this process. */
    @JvmStatic
    fun nextId(): Long = idCounter.incrementAndGet()

    @JvmStatic
    fun currentThreadId(): Long = Thread.currentThread().id

    // --- the main thread ---

    /** Whether the main thread controller is there (the app has started). */
    @JvmStatic
    fun isInitialized(): Boolean = ThreadControllers.getControllerFor(Looper.getMainLooper().thread) != null

    /** The main thread's controller. */
    @JvmStatic
    fun getMainThreadController(): ThreadController = ThreadControllers.mainController

    @JvmStatic
    val main: ThreadController
        @JvmName("mainProperty") get() = getMainThreadController()

    @JvmStatic
    fun main(): ThreadController = getMainThreadController()

    @JvmStatic
    fun getMain(): ThreadController = getMainThreadController()

    @JvmStatic
    val mainThread: ThreadController
        @JvmName("mainThreadProperty") get() = getMainThreadController()

    @JvmStatic
    fun mainThread(): ThreadController = getMainThreadController()

    @JvmStatic
    fun getMainThread(): ThreadController = getMainThreadController()

    @JvmStatic
    fun mainController(): ThreadController = getMainThreadController()

    @JvmStatic
    fun mainQueue(): ThreadController = getMainThreadController()

    @JvmStatic
    fun defaultController(): ThreadController = getMainThreadController()

    /** Where scheduled tasks run by default: the calling thread's controller, else the main one. */
    @JvmStatic
    fun defaultThreadController(): ThreadController = currentThread()

    @JvmStatic
    fun getDefault(): ThreadController = getMainThreadController()

    @JvmStatic
    fun get(): ThreadController = getMainThreadController()

    @JvmStatic
    fun getInstance(): ThreadController = getMainThreadController()

    @JvmStatic
    fun instance(): ThreadController = getMainThreadController()

    @JvmStatic
    val instance: ThreadController
        @JvmName("instanceProperty") get() = getMainThreadController()

    @JvmStatic
    fun newInstance(): ThreadController = getMainThreadController()

    @JvmStatic
    fun getController(): ThreadController = getMainThreadController()

    // --- the calling thread ---

    /** The calling thread's controller, null when the thread has none. */
    @JvmStatic
    fun getThreadController(): ThreadController? = override ?: ThreadControllers.currentController

    @JvmStatic
    val threadController: ThreadController?
        @JvmName("threadControllerProperty") get() = getThreadController()

    @JvmStatic
    fun threadController(): ThreadController? = getThreadController()

    @JvmStatic
    fun currentController(): ThreadController? = getThreadController()

    @JvmStatic
    fun threadControllerOverride(): ThreadController? = override

    @JvmStatic
    fun getCurrentThreadController(): ThreadController? = getThreadController()

    @JvmStatic
    val currentThreadController: ThreadController?
        @JvmName("currentThreadControllerProperty") get() = getThreadController()

    /** The calling thread's controller, the main one when the thread has none. */
    @JvmStatic
    fun currentThread(): ThreadController = getThreadController() ?: getMainThreadController()

    @JvmStatic
    fun queue(): ThreadController = currentThread()

    // --- checks ---

    private fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /** Throws when called off the main thread. */
    @JvmStatic
    fun checkThread() {
        if (!isMainThread()) {
            throw IllegalThreadStateException("Main thread expected, thread=" + Thread.currentThread())
        }
    }

    /** Throws when called on the main thread. */
    @JvmStatic
    fun assertBackground() {
        if (isMainThread()) {
            throw IllegalThreadStateException("Background thread expected")
        }
    }

    /** Throws when the calling thread has no controller (the GL thread registers one). */
    @JvmStatic
    fun assertGlThread() {
        if (isMainThread() || getThreadController() == null) {
            throw IllegalThreadStateException("GL thread expected, thread=" + Thread.currentThread())
        }
    }

    // --- calendars ---

    private val threadCalendar = ThreadLocal<Calendar2>()

    /** The calendar of the calling thread (one per thread, created on first use). */
    @JvmStatic
    fun current(): Calendar2 {
        var calendar = threadCalendar.get()
        if (calendar == null) {
            calendar = Calendar2()
            threadCalendar.set(calendar)
        }
        return calendar
    }

    @JvmStatic
    fun defaultCalendar(): Calendar2 = current()

    /** The queues of a thread controller (ThreadControllerBase). */
    @JvmStatic
    fun createPrimaryTicker(): Calendar2 = Calendar2()

    @JvmStatic
    fun createSecondaryTicker(): Calendar2 = Calendar2()
}
