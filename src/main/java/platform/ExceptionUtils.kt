/*
 * Returns a throwable's stack trace as text, made by Log2.
 */
package platform

import app.config2.Log2

object ExceptionUtils {
    @JvmStatic
    fun getStackTrace(e: Throwable): String = Log2.getStackTrace(e)
}
