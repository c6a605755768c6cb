/*
 * Reads one entry of a zip archive as UTF-8 text, with closeQuietly releasing the entry stream and
 * the archive.
 */
package app.file

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile

object ZipReader {

    /**
     * Null is skipped, and an IOException from close is only printed, not rethrown.
     */
    fun closeQuietly(closeable: Closeable?) {
        if (closeable != null) {
            try {
                closeable.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    fun readZipEntryText(zipFilePath: String, fileName: String): String? {
        var zipFile: ZipFile? = null
        var inputStream: InputStream? = null
        try {
            zipFile = ZipFile(zipFilePath)
            // A missing entry returns null. The finally block closes the entry stream and
            // zipFile.
            val entry = zipFile.getEntry(fileName) ?: return null
            inputStream = zipFile.getInputStream(entry) ?: return null
            val bytes = inputStream.readBytes()
            return String(bytes, Charsets.UTF_8)
        } catch (e: Exception) {
            // Any exception, such as a missing archive or a bad zip, is printed and leads to null
            // below.
            e.printStackTrace()
        } finally {
            closeQuietly(inputStream)
            closeQuietly(zipFile)
        }
        return null
    }
}
