package rs.lib.task2

/**
 * Passes a retry decision taken on a parent's error event down to the child whose error the
 * parent forwarded.
 */
class ChildErrorRetryCallback(private val childEvent: TaskEvent) : TaskEvent.ErrorRetryCallback {
    override fun onErrorRetry(isRetry: Boolean, restart: Boolean) {
        val callback = childEvent.errorRetryCallback ?: return
        if (isRetry) childEvent.releaseError()
        callback.onErrorRetry(isRetry, restart)
    }
}
