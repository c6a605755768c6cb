package yo.lib.utils.stream

import java.io.IOException
import java.io.InputStream

/** Opens a fresh stream on a bitmap source each time it is asked (decoders read bounds first, then pixels). */
interface BitmapStreamProvider {
    @Throws(IOException::class)
    fun openStream(): InputStream
}
