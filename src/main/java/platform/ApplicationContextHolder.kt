/*
 * Returns the context held by AppContextHolder, callable statically from Java.
 */
package platform

import android.content.Context
import app.config2.AppContextHolder

object ApplicationContextHolder {
    @JvmStatic
    fun getContext(): Context = AppContextHolder.getContext()
}
