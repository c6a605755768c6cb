@file:JvmName("MainThread")

package runtime

import app.config2.Dispatcher
import rs.lib.thread.ThreadController

/**
 * The thread controller of the main (UI) thread.
 */
fun mainThreadController(): ThreadController = Dispatcher.getMainThreadController()
