package threads

object ThreadUtils {
    /** Sleeps the calling (worker) thread; an interrupt ends the sleep early and is kept. */
    @JvmStatic
    fun sleep(millis: Long) {
        try {
            Thread.sleep(millis)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }
}
