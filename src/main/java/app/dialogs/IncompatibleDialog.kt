/*
 * Builds an alert telling the user this build does not run on their device, titled with a sad face
 * followed by debugMark. Its one button opens the product's store page through UriLauncher. Any
 * dismissal, including the one after that button, finishes the hosting activity, so the user
 * cannot continue past it.
 */
package app.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import app.config.StoreUtil
import app.i18n.Localization.translate
import qc.UriLauncher

object IncompatibleDialog {
  @JvmStatic
  fun create(activity: Activity, debugMark: String): AlertDialog {
    val builder = AlertDialog.Builder(activity)
    val title = ":( " + debugMark
    builder.setMessage(
      translate("This version of the app is not compatible with your device.") + " " + translate("Please, install YoWindow from Google Play."))
    builder.setTitle(title)
    builder.setPositiveButton(translate("Open Google Play")) { dialog: DialogInterface, which: Int -> onOpenStoreClick(activity, dialog, which)
    }
    val d = builder.create()
    // Set on the created dialog rather than the builder; since pressing an AlertDialog button
    // dismisses it, the activity finishes after the store page is opened as well.
    d.setOnDismissListener { dialog: DialogInterface -> onDismissClick(activity, dialog) }
    return d
  }

  private fun onOpenStoreClick(activity: Activity, dialog: DialogInterface, which: Int) {
    val uri = Uri.parse(StoreUtil.productPageUrl)
    UriLauncher.open(activity, uri)
  }

  private fun onDismissClick(activity: Activity, dialog: DialogInterface) {
    activity.finish()
  }
}
