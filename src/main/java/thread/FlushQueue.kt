package thread

import app.math.AppUtil

/**
 * Runs what is queued on the main queue now, so work posted before this call is done first.
 */
fun flushQueue() {
    AppUtil.flushQueue()
}
