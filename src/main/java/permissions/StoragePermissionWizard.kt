/*
 * Walks the user through granting storage access for saving, migrating or restoring landscapes and
 * reports the outcome on resultSignal. start goes straight to OK when storage already has access;
 * otherwise it shows an explanatory dialog whose Next button launches the system permission intent
 * through PermissionResultController. A granted result carrying a URI initializes landscape
 * storage and emits OK. Any other result reopens the dialog, so the loop ends only on success or
 * on cancel, which emits CANCELLED. cancel needs the dialog to have been shown, since mode and
 * dialog are lateinit.
 */
package permissions

import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.CompoundButton.OnCheckedChangeListener
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.alarms.IntentFactory
import app.config2.DebugFlags
import app.config2.Log2
import app.device2.Assertions
import app.i18n.Localization
import app.math.AppUtil
import app.resources.DialogIds
import app.resources.DrawableIds
import app.resources.InputIds
import activityresult.PermissionResultController
import rs.lib.mp.event.Signal
import app.storage.AppGlobals
import rs.lib.mp.event.EventListener
import java.lang.ref.WeakReference

class StoragePermissionWizard(host: Fragment, private val resultController: PermissionResultController) {
    @JvmField
    val resultSignal = Signal<WizardResult>()
    /**
     * Starts true and is cleared whenever access is obtained; while it is true, the dialog's
     * checkbox writes its state back here.
     */
    private var showAgain: Boolean = true
    /**
     * Weakly held host; once it has been collected, dialogs and launches are skipped.
     */
    private val hostRef: WeakReference<Fragment>
    private lateinit var dialog: AlertDialog
    private lateinit var mode: WizardMode

    init {
        hostRef = WeakReference(host)
    }

    enum class WizardResult {
        OK,
        CANCELLED
    }

    enum class WizardMode {
        SAVE_LANDSCAPE,
        MIGRATION,
        RESTORATION
    }

    /**
     * Removes itself first, so each launch is handled once even when the dialog is shown again.
     */
    private val resultListener: EventListener<PermissionResultController.Result> = EventListener {
        resultController.results.removeListener(resultListener)
        // Both the grant flag and a data URI are required; a grant without a URI counts as failure
        // and shows the dialog again.
        if (it != null && it.granted && it.intent?.data != null) {
            AppGlobals.landscapeStorage.initializeWithUri(checkNotNull(it.intent!!.data))
            showAgain = false
            this.finish(WizardResult.OK)
        } else {
            showDialog()
        }
    }

    /**
     * Every mode ends with the same prompt to grant access at the next step; migration adds a
     * warning that landscapes could be lost.
     */
    private fun buildMessage(mode: WizardMode): StringBuilder {
        val b = StringBuilder()
        when (mode) {
            WizardMode.SAVE_LANDSCAPE -> {
                b.append(Localization.translate("YoWindow needs an access to the Storage to save the landscape."))
                b.append(" ")
                b.append(Localization.translate("Please grant a permission to access the Storage at the next step."))
            }
            WizardMode.MIGRATION -> {
                b.append(Localization.translate("The landscapes, that you have made, could be lost."));
                b.append(" ")
                b.append(Localization.translate("YoWindow needs an access to the Storage to preserve the landscapes."))
                b.append(" ")
                b.append(Localization.translate("Please grant a permission to access the Storage at the next step."))
            }
            WizardMode.RESTORATION -> {
                b.append(Localization.translate("YoWindow needs an access to the Storage to restore the landscapes."))
                b.append(" ")
                b.append(Localization.translate("Please grant a permission to access the Storage at the next step."))
            }
        }
        return b
    }

    private fun finish(result: WizardResult) {
        Log2.debug(TAG, "finish: showAgain=$showAgain, result=$result")
        resultSignal.emit(result)
    }

    private fun requestSystemPermission () {
        // Listener is added on each Next press and removed when a result arrives, so it is
        // registered at most once.
        resultController.results.removeListener(resultListener)
        resultController.results.addListener(resultListener)
        val intent = IntentFactory.createPermissionIntent()
        val fragment = this.hostRef.get() ?: return
        resultController.launch(fragment, intent)
    }

    private fun showDialog() {
        val title = Localization.translate("Storage")

        val fragment = this.hostRef.get()
        val activity = fragment?.activity
        Assertions.assertNotNull(activity, "Activity null")
        if (activity == null) return

        val message = buildMessage(mode)
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setIcon(yo.app.R.drawable.ic_info_black_24px)
        val view = View.inflate(activity, DialogIds.storage_permission_wizard, null)
        builder.setView(view)

        val checkBox = view.findViewById<CheckBox>(InputIds.show_again)
        // The remind-me checkbox is shown only in migration mode.
        checkBox.visibility = if (mode == WizardMode.MIGRATION) View.VISIBLE else View.GONE
        // When showAgain is already false, the checkbox keeps its layout defaults and gets no
        // listener.
        if (showAgain) {
            checkBox.isChecked = true
            checkBox.setOnCheckedChangeListener(OnCheckedChangeListener { v: CompoundButton?, isChecked: Boolean ->
                showAgain = checkBox.isChecked
            })

            checkBox.text = Localization.translate("Remind Me Later")
        }

        builder.setCancelable(true)
        builder.setPositiveButton(Localization.translate("Next")) { _, _ ->
            requestSystemPermission()
        }
        // Backing out of the dialog goes through cancel, which emits CANCELLED.
        builder.setOnCancelListener { cancel() }

        dialog = builder.create()
        dialog.show()
    }

    fun cancel() {
        Log2.debug(TAG, "cancel")
        dialog.cancel()
        finish(WizardResult.CANCELLED)
    }

    fun isShowAgain(): Boolean {
        return showAgain
    }

    fun start(mode: WizardMode) {
        AppUtil.flushQueue()
        this.mode = mode

        Log2.debug(TAG, "start: mode=$mode")
        val storage = AppGlobals.landscapeStorage
        // The debug flag forces the dialog even when storage access already exists.
        if (!DebugFlags.ignoreStoragePermission && storage.hasAccess()) {
            Log2.debug(TAG, "start: permissions already available")
            showAgain = false
            this.finish(WizardResult.OK)
            return
        }
        showDialog()
    }

    companion object {
        const val TAG = "StoragePermissionWizard"
    }
}
