/*
 * Shows the three modal dialogs of the provider list: a yes/no confirmation, an OK/Cancel warning
 * and an unlock prompt. Labels come from Localization, and each call builds and shows a new
 * dialog. The caller learns the choice only through the callbacks it passes.
 */
package app.weather.list

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import app.i18n.Localization
import app.upsell.UnlockDialog
import java.util.Locale

object ProviderNavigator {
    fun showConfirmDialog(activity: Activity,
                           text: String?,
                           agreeCallback: () -> Unit,
                           disagreeCallback: () -> Unit,
                           cancelCallback: () -> Unit)
    {
        val builder = AlertDialog.Builder(activity)
        builder.apply {
            setMessage(text)

            // A button click dismisses the dialog without cancelling it. The cancel listener runs
            // on back press or an outside touch, so at most one of the three callbacks runs for
            // each dialog.
            setPositiveButton(Localization.translate("Yes")) { _: DialogInterface, _: Int ->
                agreeCallback()
            }

            setNegativeButton(Localization.translate("No")) { _: DialogInterface, _: Int ->
                disagreeCallback()
            }

            setOnCancelListener { cancelCallback() }
        }

        builder.create().show()
    }

    fun showWarningDialog(activity: Activity, text: String?, agreeCallback: () -> Unit) {
        // The title is translated first and then uppercased with the device's default locale.
        val title = Localization.translate("Warning").uppercase(Locale.getDefault())
        val builder = AlertDialog.Builder(activity)
        builder.apply {
            setMessage(text)
            setTitle(title)
            setPositiveButton("OK") { _: DialogInterface, _: Int ->
                agreeCallback()
            }
            // The negative button cancels the dialog, and no cancel listener is set, so only OK
            // reaches the caller.
            setNegativeButton(Localization.translate("Cancel")) { dialog: DialogInterface, _: Int ->
                dialog.cancel()
            }
        }

        builder.create().show()
    }

    fun showUnlockDialog(activity: Activity) {
        val unlockDialog = UnlockDialog(activity)
        val title = Localization.translate("Get Full Version")
        val summary = Localization.translate("All weather stations available in Full Version of YoWindow")
        val buttonTitle = Localization.translate("Unlock weather station")

        val dialog = unlockDialog.createDialog(title, summary, buttonTitle)

        // The unlock dialog's dismiss callback closes the dialog that was created from it.
        unlockDialog.dismissCallback = { dialog.dismiss() }
        dialog.show()
    }
}
