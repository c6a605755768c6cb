/*
 * Gives a new buffered stream on the same file each time openStream is called.
 */
package yo.lib.utils.stream

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/** Bitmap stream of a plain file. */
class FileStreamProvider(val file: File) : BitmapStreamProvider {
    /**
     * A missing or unreadable file fails here with FileNotFoundException, an IOException.
     */
    @Throws(IOException::class)
    override fun openStream(): InputStream = BufferedInputStream(FileInputStream(file))

    override fun toString(): String = "FileStreamProvider(file=${file.absolutePath})"
}
