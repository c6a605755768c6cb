package logging

import app.config2.Log2

/**
 * Short debug trace for background work.
 */
object D {
    @JvmStatic
    fun p(message: String) {
        Log2.log("D", message)
    }
}
