/*
 * Sends tagged debug lines to the program's log through Log2.debug.
 */
package core

import app.config2.Log2

object MpLog {
    @JvmStatic
    fun d(tag: String, message: String) {
        Log2.debug(tag, message)
    }
}
