package rs.lib.thread

/**
 * Shortcuts to the thread controllers: the main thread's and the calling thread's.
 */
object ThreadUtil {

    @JvmStatic
    fun getMainThread(): ThreadController = ThreadControllers.mainController

    /**
     * The calling thread's controller, null when the thread has none.
     */
    @JvmStatic
    fun getCurrentThreadController(): ThreadController? = ThreadControllers.currentController

    /**
     * The calling thread's controller; throws when the thread has none.
     */
    @JvmStatic
    fun current(): ThreadController = checkNotNull(ThreadControllers.currentController) {
        "No thread controller for thread ${Thread.currentThread()}"
    }
}
