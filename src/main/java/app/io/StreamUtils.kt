package app.io

import java.io.File
import java.io.InputStream
import java.io.OutputStream

object StreamUtils {

    /**
     * Reads the stream to its end; the stream is not closed.
     */
    @JvmStatic
    fun readBytes(stream: InputStream): ByteArray = stream.readBytes()

    /**
     * Copies until the end of input and flushes the output; neither stream is closed.
     */
    @JvmStatic
    fun copy(input: InputStream, output: OutputStream): Long {
        val count = input.copyTo(output)
        output.flush()
        return count
    }

    /**
     * Deletes a file, or a directory with everything under it. False when something could not be
     * deleted or the file did not exist.
     */
    @JvmStatic
    fun delete(file: File): Boolean {
        if (file.isDirectory) {
            file.listFiles()?.forEach { delete(it) }
        }
        return file.delete()
    }

    /**
     * Deletes the directory and its contents; false if the directory is missing or not all of it
     * could be removed.
     */
    @JvmStatic
    fun deleteDirectory(dir: File): Boolean {
        if (!dir.exists()) return false
        return delete(dir)
    }
}
