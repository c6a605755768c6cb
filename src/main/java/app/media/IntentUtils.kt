/*
 * Opens a URI in whichever app handles ACTION_VIEW; when no app can, it shows a translated "Error"
 * toast and reports the exception.
 */
package app.media

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.config2.ErrorReporter
import app.i18n.Localization

fun Activity.openInViewer(uri: Uri) {
    var intent = Intent(Intent.ACTION_VIEW)
    intent.data = uri
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        android.widget.Toast.makeText(this, Localization.translate("Error"), Toast.LENGTH_SHORT).show()
        ErrorReporter.logException(e)
    }
}
