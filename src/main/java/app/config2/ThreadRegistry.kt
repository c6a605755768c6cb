package app.config2

import rs.lib.thread.ThreadController

/**
 * The thread controllers: the main one and the calling thread's.
 */
object ThreadRegistry {
    @JvmStatic
    fun getInstance(): ThreadRegistry = this

    fun getMainController(): ThreadController = Dispatcher.getMainThreadController()

    /** The calling thread's controller; null when the thread has none. */
    @JvmStatic
    fun getController(): ThreadController? = Dispatcher.getThreadController()
}
