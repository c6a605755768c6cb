package qc

import android.app.Activity
import android.net.Uri
import app.media.openInViewer

/**
 * Opens a link (store page, provider site) in the app that views it; without one, a short error
 * toast is shown.
 */
object UriLauncher {
    @JvmStatic
    fun open(activity: Activity, uri: Uri) {
        activity.openInViewer(uri)
    }

    @JvmStatic
    fun launch(activity: Activity, uri: Uri) {
        open(activity, uri)
    }
}
