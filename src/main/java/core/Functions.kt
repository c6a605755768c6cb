@file:JvmName("CoreFunctions")

package core

import app.config2.Dispatcher
import app.config2.Log2
import rs.lib.thread.ThreadController

/** Writes a line to the program's log. */
fun log(message: String) {
    Log2.log(message)
}

/** The main thread's controller. */
fun mainThread(): ThreadController = Dispatcher.getMainThreadController()

/** Milliseconds since the epoch. */
fun now(): Long = System.currentTimeMillis()

fun nowMillis(): Long = System.currentTimeMillis()

/** The calling code's stack, for logs. */
fun currentTrace(): String = Log2.stackTrace(Throwable().stackTrace, true)
