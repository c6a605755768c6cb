@file:JvmName("Functions")

package app.config2

import rs.lib.thread.ThreadController

/** Milliseconds since the epoch. */
fun currentTime(): Long = System.currentTimeMillis()

/** The main thread's controller. */
val mainThread: ThreadController
    get() = Dispatcher.getMainThreadController()
