/*
 * Builds a Uri where a camera photo can be saved, with a name taken from the current local time.
 * On API 24 and above, FileUtils makes the file in the cache and a FileProvider exposes it under
 * the app's authority. Below that, a file Uri in the public Pictures folder is returned.
 */
package app.camera

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.FileProvider
import app.file.FileUtils
import app.storage.AppGlobals
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object LandscapePhotoFiles {
    @JvmStatic
    fun createLandscapePhotoUri(context: Context): Uri? {
        if (Build.VERSION.SDK_INT >= 24) {
            // A null result from the cache file helper makes the whole method return null.
            val file = createPhotoFile(context) ?: return null
            return FileProvider.getUriForFile(context, AppGlobals.fileProviderAuthority, file)
        }

        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // Only a path is built on this branch; no file is created here.
        val file = File(pictures, buildPhotoFileName() + ".jpg")
        return Uri.fromFile(file)
    }

    private fun createPhotoFile(context: Context): File? {
        return FileUtils.createCacheTempFile(context, buildPhotoFileName(), ".jpg")
    }

    private fun buildPhotoFileName(): String {
        // The name resolves to the second, so two calls in the same second give the same base
        // name. Locale.US keeps the digits in ASCII whatever the device language is.
        val formatter = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
        return "camera_landscape_" + formatter.format(Date())
    }
}
