/*
 * Task run once the host model is loaded; it only logs a line.
 */
package yo.widget

import app.config2.Log2
import app.config2.Task2

class HostLoadedTask internal constructor(): Task2 {
    override fun run() {
        Log2.log("BootReceiver, host loaded")
    }
}
