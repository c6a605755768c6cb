package threading

import app.math.AppUtil

/** Throws when called on the main queue's thread: the caller does blocking work. */
fun assertNotWorkerThread() {
    AppUtil.assertNotWorkerThread()
}
