/*
 * Gives the main thread controller from Dispatcher, callable statically from Java.
 */
package platform

import app.config2.Dispatcher
import rs.lib.thread.ThreadController

object Platform {
    @JvmStatic
    fun getMainThreadController(): ThreadController = Dispatcher.getMainThreadController()
}
