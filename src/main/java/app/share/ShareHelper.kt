/*
 * Builds Android intents for sharing a landscape file and for picking a photo. createStreamBundle
 * turns a landscape into a bundle holding an EXTRA_STREAM Uri. createShareIntent copies that
 * bundle into an ACTION_SEND intent, adds a localized subject and text, and wraps it in a chooser.
 */
package app.share

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import androidx.core.content.FileProvider
import app.i18n.Localization
import java.io.File
import yo.lib.mp.gl.landscape.model.LandscapeInfo

object ShareHelper {
    /**
     * The bundle's extras go in first, so the subject and text set after them override any the
     * bundle held.
     */
    @JvmStatic
    fun createShareIntent(bundleWithStreams: Bundle): Intent {
        val chooserTitleText = Localization.translate("Share")
        val title = Localization.translate("YoWindow Weather") + " | " + Localization.translate("Landscape")
        val text = Localization.translate("YoWindow Weather app required to open the landscape.") + "\n" +
                Localization.translate("Download YoWindow Weather") + " https://app.example/download\n"
        val htmlText = Localization.translate("YoWindow Weather app required to open the landscape.") +
                "\n<br/><a href=\"https://app.example/download\">Download Skyline Forecast</a>\n<br/>"
        val intent = Intent()
        intent.putExtras(bundleWithStreams)
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_SUBJECT, title)
        intent.type = "application/yowindow"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText)
        // Adds NEW_TASK to the inner send intent and keeps any flags already set.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK

        return Intent.createChooser(intent, chooserTitleText)
    }

    @JvmStatic
    fun createStreamBundle(context: Context, landscapeInfo: LandscapeInfo, fileProviderAuthority: String?): Bundle {
        val streams = Bundle()
        var uri: Uri? = null
        val filePath: String? = landscapeInfo.getLocalPath()

        // A local file becomes a file Uri below API 24 and a FileProvider Uri from 24 on, where a
        // null authority throws; a content landscape uses its id as the Uri.
        if (filePath != null) {
            val file = File(filePath)
            if (Build.VERSION.SDK_INT < 24) {
                uri = Uri.fromFile(file)
            } else {
                uri = FileProvider.getUriForFile(context, checkNotNull(fileProviderAuthority), file)
            }
        } else if (landscapeInfo.isContentUri()) {
            uri = Uri.parse(landscapeInfo.id)
        }

        // With neither a path nor a content id, the bundle stays empty and the share carries text
        // only.
        if (uri != null) {
            streams.putParcelable(Intent.EXTRA_STREAM, uri)
        }
        return streams
    }

    @JvmStatic
    fun createPhotoPickIntent(): Intent {
        val photoPickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        val chooserIntent = Intent.createChooser(photoPickIntent, Localization.translate("Photo source"))

        // An empty array adds no extra choices beside the pick apps.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>())
        return chooserIntent
    }
}
