package yo.lib.utils.stream

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.io.InputStream

/** Bitmap stream of a content/file uri on the device (gallery, camera, SAF document). */
class DeviceBitmapStreamProvider(private val context: Context, val uri: Uri) : BitmapStreamProvider {
    @Throws(IOException::class)
    override fun openStream(): InputStream {
        return context.contentResolver.openInputStream(uri) ?: throw IOException("Can't open stream for $uri")
    }

    override fun toString(): String = "DeviceBitmapStreamProvider(uri=$uri)"
}
