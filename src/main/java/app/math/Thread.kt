package app.math

/**
 * Main thread helpers for UI code.
 */
object Thread {

    /**
     * Runs what is queued on the main queue now.
     */
    @JvmStatic
    fun flushQueue() {
        AppUtil.flushQueue()
    }
}
