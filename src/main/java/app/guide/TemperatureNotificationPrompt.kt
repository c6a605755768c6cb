/*
 * Runs a timed guide that warns that the temperature is missing from the status bar because
 * notifications are off. It offers a button to the system notification settings and a "Remind Me
 * Later" checkbox. The dialog builder lives in the companion, so it can be built for any Activity
 * with a callback, and the guide just shows it and dismisses itself when it closes. On dismissal
 * the checkbox state either pushes the next offer further out or stores -1 as the offer's launch
 * count.
 */
package app.guide

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import app.alarms.DeviceUtils
import app.i18n.Localization
import app.settings2.GeneralOptions
import app.settings2.NotificationOptions
import app.settings2.PromoState
import yo.app.R

/**
 * Tell user to enable notifications that shows temperature.
 */
class TemperatureNotificationPrompt(
    host: GuideController
) : TimedGuide(host) {
    private fun showPrompt() {
        // Fails hard if the main fragment is not attached to an activity.
        val activity = (myHost.mainFragment.activity) ?: error("Required value was null.")
        val dialog = createDialog(activity) {
            dismiss()
        }.create()
        dialog.show()
    }

    override fun launch() {
        showPrompt()
    }

    companion object {
        @JvmStatic
        fun isPromptNeeded() : Boolean {
            return NotificationOptions.isNotificationsEnabled() && NotificationOptions.isTemperatureNotificationEnabled()
        }

        /**
         * Returns the builder unbuilt, so callers call create. The dismissed callback runs only
         * after the offer state has been updated.
         */
        fun createDialog(activity: Activity, dismissed: () -> Unit): AlertDialog.Builder {
            val view = View.inflate(activity, R.layout.alert_check_box, null)
            val cb = view.findViewById<View>(R.id.alert_checkbox) as CheckBox
            // Starts checked, so closing the dialog without touching the box reschedules the
            // offer.
            cb.setChecked(true)
            cb.text = Localization.translate("Remind Me Later")
            val dialogTitle = Localization.translate("Temperature is gone from the status bar.")
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(
                Localization.translate("Cause: notifications were disabled for YoWindow.")
                + "\n                    \n" + Localization.translate("Enable notifications to display the temperature.")
            )
            builder.setTitle(dialogTitle)
            builder.setIcon(R.drawable.ic_yowindow_circle_icon)
            builder.setCancelable(true)
            builder.setView(view)
            builder.setPositiveButton(
                Localization.format("Open {0}", Localization.translate("Notification Settings"))
            ) { dialog, id -> onPositiveClick(activity, dialog, id) }
            builder.setOnDismissListener { dialog -> onDismissed(cb, dismissed, dialog) }
            return builder
        }

        /**
         * Chooses a settings screen: app notification settings when notifications are off for the
         * app, the "prima" channel settings when only that channel is off, and app notification
         * settings again when both are on.
         */
        private fun onPositiveClick(activity: Activity, dialog: DialogInterface, whichButton: Int) {
            val enabled = DeviceUtils.areNotificationsEnabled(activity)
            val channelEnabled = DeviceUtils.isNotificationChannelEnabled(activity, "prima")
            if (!enabled) {
                DeviceUtils.openAppNotificationSettings(activity)
            } else if (!channelEnabled) {
                DeviceUtils.openChannelSettings(activity, "prima")
            } else {
                DeviceUtils.openAppNotificationSettings(activity)
            }

        }

        /**
         * Checked: the next offer is due at the current session count plus the delta, and the
         * delta doubles. Example: count 10 and delta 5 make the next offer due at session 15, with
         * delta 10 afterwards. Unchecked: -1 is stored as the launch count.
         */
        private fun onDismissed(cb: CheckBox, dismissed: () -> Unit, dialog: DialogInterface) {
            if (cb.isChecked) {
                val launchCount = GeneralOptions.getActivitySessionCount()
                val launchDelta = PromoState.getOfferLaunchDelta("temperatureNotificationMissing")
                PromoState.setOfferLaunchDelta("temperatureNotificationMissing", launchDelta * 2)
                PromoState.setOfferLaunchCount("temperatureNotificationMissing", launchCount + launchDelta)
            }
            else {
                PromoState.setOfferLaunchCount("temperatureNotificationMissing", -1L)
            }
            dismissed()
        }
    }
}
