/*
 * Runs a timed guide that shows a one-off feature announcement in an AlertDialog built from an
 * inflated layout. Subclasses set the title, summary, caption, image and button text before
 * launch, and they react through the onOk, onCancel and onDismiss2 hooks. launch builds and shows
 * the dialog and records startTime. The OK button and the image both call onOk and then dismiss
 * the dialog. Dismissing the guide itself cancels the dialog if it is still showing, which also
 * fires the cancel and dismiss hooks.
 */
package app.guide

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.config2.Dispatcher
import app.i18n.Localization
import compat.ResourcesHelper
import app.device.DeviceInfo
import yo.app.R

open class NewFeatureDialog(host: GuideController) : TimedGuide(host) {
    var title: String? = null

    var summary: String? = null

    var imageResId: Int = 0

    var caption: String = Localization.translate("New")

    private var dialog: Dialog? = null

    var buttonText: String = Localization.translate("Try")

    /**
     * Set right before the dialog is shown, so subclasses can measure how long it stayed open.
     */
    protected var startTime: Long = 0
        private set

    private fun showDialog() {
        val builder = AlertDialog.Builder(mainActivity)
        val view = LayoutInflater.from(mainActivity).inflate(R.layout.new_feature_dialog_layout, null)
        val title = view.findViewById(R.id.title) as TextView
        title.text = this.title
        val summary = view.findViewById(R.id.summary) as TextView
        summary.text = this.summary
        val caption = view.findViewById(R.id.caption_text) as TextView
        caption.visibility = View.VISIBLE
        caption.text = this.caption
        builder.setView(view).setCancelable(true)
        val dialog = builder.create()
        val ok = view.findViewById(R.id.ok_button) as Button
        ok.text = buttonText
        // The dialog is passed in so the click handler can dismiss exactly the dialog it belongs
        // to.
        ok.setOnClickListener { onOkClicked(dialog, it) }
        val image = view.findViewById(R.id.image) as ImageView
        image.setImageDrawable(ResourcesHelper.getDrawable(context.resources, imageResId, null))
        // The image is hidden in landscape orientation on compact screens
        val isImageVisible = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT || !DeviceInfo.isCompactScreen
        image.visibility = (if (isImageVisible) View.VISIBLE else View.GONE)
        // Tapping the image counts as pressing OK.
        image.setOnClickListener { onImageClicked(dialog, it) }
        dialog.setOnCancelListener { onCancelled(it) }
        dialog.setOnDismissListener { onDismissed(it) }
        this.dialog = dialog
        startTime = Dispatcher.currentTimeMillis()
        dialog.show()
    }

    private fun onOkClicked(dialog: Dialog, v: View) {
        handleOk()
        dialog.dismiss()
    }

    private fun handleOk() {
        onOk()
    }

    open fun onOk() {
    }

    protected open fun onCancel() {
    }

    private fun onCancelled(dialog: DialogInterface) {
        onCancel()
    }

    private fun onDismissed(dialog: DialogInterface) {
        onDismiss2()
    }

    protected open fun onDismiss2() {
    }

    private fun onImageClicked(dialog: Dialog, v: View) {
        handleOk()
        dialog.dismiss()
    }

    override fun launch() {
        showDialog()
    }

    /**
     * Android's Dialog.cancel runs the cancel listener before dismissing. Subclasses should
     * therefore expect onCancel and then onDismiss2 while the guide is already being dismissed.
     */
    override fun onDismiss() {
        super.onDismiss()
        val dialog = this.dialog
        if (dialog != null) {
            // Clears any show listener so nothing reacts if the dialog is shown again.
            dialog.setOnShowListener(null)
            if (dialog.isShowing) {
                dialog.cancel()
            }
        }
    }
}
