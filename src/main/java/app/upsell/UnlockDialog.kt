/*
 * Builds an upgrade prompt dialog and routes its clicks to the store. createDialog inflates the
 * layout and fills in the title, message and button. The image and the button both call
 * unlockCallback and then open the store. Dismissing calls dismissCallback and then, while
 * dismissible, clears both callbacks so the caller's lambdas are dropped.
 */
package app.upsell

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import yo.app.R
import app.util.view.setVisibleOrGone
import app.device.DeviceInfo
import core.Logger

class UnlockDialog(private val activity: Activity) {
    var dismissible = true
        private set
    var dismissCallback: (() -> Unit)? = null
    var unlockCallback: (() -> Unit)? = null

    private fun onImageClicked(view: View) {
        Logger.log("UnlockDialog", "image clicked")
        unlockCallback?.invoke()
        launchStore()
    }

    private fun onUnlockClicked(view: View) {
        Logger.log("UnlockDialog", "unlock button clicked")
        unlockCallback?.invoke()
        launchStore()
    }

    private fun onDialogDismissed(dialog: DialogInterface) {
        Logger.log("UnlockDialog", "dismiss")
        dismissCallback?.invoke()
        // dismissible has a private setter and is never changed in this class, so the callbacks
        // are cleared on every dismiss.
        if (dismissible) {
            clearCallbacks()
        }
    }

    private fun launchStore() {
        // With preferStoreUrl the fallback store URL opens directly; otherwise launchStore runs
        // with source 1, which reaches ForecastIntents only when the app is free on the store.
        if (DeviceInfo.preferStoreUrl) {
            StoreLauncher.openDefaultStore(activity)
        } else {
            StoreLauncher.launchStore(activity, 1)
        }
    }

    fun createDialog(
        title: CharSequence,
        message: CharSequence,
        buttonText: CharSequence,
        imageDrawable: Drawable? = null
    ): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        val view = LayoutInflater.from(activity).inflate(R.layout.unlock_dialog, null, false)

        val isPortrait = activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val imageView = view.findViewById<ImageView>(R.id.image)

        // Example: with a drawable, a small screen in landscape hides the image, while portrait or
        // a larger screen shows it.
        imageView.setVisibleOrGone(imageDrawable != null && (isPortrait || !DeviceInfo.isSmallScreen))

        if (imageDrawable != null) {
            imageView.setImageDrawable(imageDrawable)
            // The click listener is set only when there is a drawable to show.
            imageView.setOnClickListener { onImageClicked(it) }
        }

        val button = view.findViewById<Button>(R.id.install_full_version)
        button.setText(buttonText)
        button.setOnClickListener { onUnlockClicked(it) }

        val titleView = view.findViewById<TextView>(R.id.title)
        titleView.setText(title)

        val messageView = view.findViewById<TextView>(R.id.install_full_version_text)
        messageView.setText(message)

        builder.setView(view)
        val dialog = builder.create()

        dialog.setOnDismissListener { onDialogDismissed(it) }

        return dialog
    }

    fun clearCallbacks() {
        dismissCallback = null
        unlockCallback = null
    }
}
