package platform

import app.config2.Task2

/**
 * Code posted to a thread controller.
 */
interface Job : Task2, java.lang.Runnable {
    override fun run()
}
