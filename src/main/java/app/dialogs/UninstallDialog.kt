/*
 * Builds an alert that tells the user two editions are installed and asks them to remove the free
 * one. It cannot be cancelled, so the user can only press its single button. That button starts
 * the system uninstall flow for the package named in the URI and then finishes the calling
 * activity.
 */
package app.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import app.i18n.Localization.translate

object UninstallDialog {
  @JvmStatic
  fun create(activity: Activity): AlertDialog {
    val builder = AlertDialog.Builder(activity)
    val title = translate("Uninstall \"YoWindow Free\"")
    // trimIndent strips the shared indentation, leaving the two translated sentences on separate
    // lines.
    builder
      .setMessage(
        """
               ${translate("You have both Full and Free editions of YoWindow installed.")}
               ${translate("Please, uninstall YoWindow Free, to avoid the confusion.")}
               """.trimIndent())
      .setCancelable(false)
      .setTitle(title)
      .setPositiveButton(translate("Uninstall \"YoWindow Free\""), { di, which -> onUninstallClick(activity, di, which)
      })
    return builder.create()
  }

  private fun onUninstallClick(activity: Activity, dialog: DialogInterface, which: Int) {
    // ACTION_DELETE with a package URI opens the system uninstall prompt; the activity finishes
    // whether or not the user confirms it.
    activity.startActivity(Intent(Intent.ACTION_DELETE, Uri.fromParts("package", "yo.app.free", null)))
    activity.finish()
  }
}
