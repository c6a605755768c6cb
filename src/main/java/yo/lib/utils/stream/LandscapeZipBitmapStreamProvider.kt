package yo.lib.utils.stream

import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/** Bitmap stream of an entry of an already opened landscape zip file. */
class LandscapeZipBitmapStreamProvider(val entry: ZipEntry, val zipFile: ZipFile) : BitmapStreamProvider {
    @Throws(IOException::class)
    override fun openStream(): InputStream = zipFile.getInputStream(entry) ?: throw IOException("No entry ${entry.name} in ${zipFile.name}")

    override fun toString(): String = "LandscapeZipBitmapStreamProvider(entry=${entry.name}, zip=${zipFile.name})"
}
