package yo.lib.utils.stream

import java.io.ByteArrayInputStream
import java.io.InputStream

/** Bitmap stream over bytes held in memory. */
class BytesStreamProvider(val bytes: ByteArray) : BitmapStreamProvider {
    override fun openStream(): InputStream = ByteArrayInputStream(bytes)

    override fun toString(): String = "BytesStreamProvider(size=${bytes.size})"
}
