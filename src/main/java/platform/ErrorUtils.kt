/*
 * Both methods return the same stack trace text, made by Log2.
 */
package platform

import app.config2.Log2

object ErrorUtils {
    @JvmStatic
    fun getStackTrace(e: Throwable): String = Log2.getStackTrace(e)

    @JvmStatic
    fun format(e: Throwable): String = Log2.getStackTrace(e)
}
