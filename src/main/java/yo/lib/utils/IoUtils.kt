package yo.lib.utils

import java.io.Closeable
import java.io.IOException

object IoUtils {

    /**
     * Closes the stream, ignoring null and any IOException on close.
     */
    @JvmStatic
    fun closeSilently(closeable: Closeable?) {
        if (closeable == null) return
        try {
            closeable.close()
        } catch (e: IOException) {
            // nothing to do, the stream is not used any more
        }
    }
}
