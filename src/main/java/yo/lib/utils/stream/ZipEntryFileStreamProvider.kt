package yo.lib.utils.stream

import android.content.Context
import android.net.Uri
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Stream of one entry ([entryName]) of a landscape zip given by [uri] (file:// path, plain path or content:// uri).
 * Each call opens the zip again and positions the stream at the start of the entry.
 */
class ZipEntryFileStreamProvider(private val context: Context, val uri: Uri, val entryName: String) : BitmapStreamProvider {
    @Throws(IOException::class)
    override fun openStream(): InputStream {
        val raw: InputStream = when (uri.scheme) {
            null, "file" -> FileInputStream(File(checkNotNull(uri.path) { "No path in $uri" }))
            else -> context.contentResolver.openInputStream(uri) ?: throw IOException("Can't open $uri")
        }
        val zis = ZipInputStream(BufferedInputStream(raw))
        try {
            while (true) {
                val entry = zis.nextEntry ?: break
                if (entry.name == entryName) {
                    return zis
                }
                zis.closeEntry()
            }
        } catch (e: IOException) {
            zis.close()
            throw e
        }
        zis.close()
        throw IOException("Entry $entryName not found in $uri")
    }

    override fun toString(): String = "ZipEntryFileStreamProvider(uri=$uri, entry=$entryName)"
}
