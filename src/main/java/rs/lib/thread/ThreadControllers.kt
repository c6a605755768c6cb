/*
 * Keeps a global main controller and a lock-guarded map from thread id to controller. Code can
 * then find the controller of the thread it runs on and, through it, that controller's Deferrer.
 */
package rs.lib.thread

object ThreadControllers {
    /**
     * Reading this before setMainController throws UninitializedPropertyAccessException. The
     * JvmName entries keep the property accessors from clashing with the explicit Java-facing
     * methods.
     */
    @get:JvmName("mainControllerValue") @set:JvmName("setMainControllerValue")
    lateinit var mainController: ThreadController

    @JvmStatic
    fun getMainController(): ThreadController = mainController

    @JvmStatic
    fun setMainController(controller: ThreadController) {
        mainController = controller
    }
    private val controllersByThreadId = HashMap<Long, ThreadController>()

    fun getControllerById(id: Long): ThreadController? {
        return synchronized(lock) {
            controllersByThreadId[id]
        }
    }

    fun getControllerFor(thread: Thread): ThreadController? {
        return getControllerById(thread.id)
    }

    @JvmStatic
    fun register(controller: ThreadController, thread: Thread) {
        synchronized (lock) {
            // A second register for the same thread replaces the earlier controller.
            controllersByThreadId[thread.id] = controller
        }
    }

    @JvmStatic
    fun unregister(thread: Thread) {
        synchronized(lock) {
            controllersByThreadId.remove(thread.id)
        }
    }

    private val lock = Any()

    @JvmStatic
    fun getCurrentController(): ThreadController? = currentController

    @get:JvmName("currentControllerValue")
    @JvmStatic
    val currentController: ThreadController?
        get() {
            val thread = Thread.currentThread()
            return getControllerFor(thread)
        }

    /**
     * Throws IllegalStateException when the current thread has no registered controller.
     */
    @JvmStatic
    val currentDeferrer: Deferrer
        get() =
            checkNotNull(currentController).getScheduler()
}
