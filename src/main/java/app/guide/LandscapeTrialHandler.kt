/*
 * Runs the trial flow for one landscape and, on start, picks one of three dialogs from the
 * landscape's trial state. onStart shows the expired dialog when trialDaysCounter is zero, the
 * unlocked notice when the trial is rewarded, and otherwise the full-version offer. In the expired
 * dialog, a reward video either renews the trial or sends the user back to the village landscape.
 * Picking another landscape from the selection screen closes that dialog instead. Reverting clears
 * the trial fields only when no trial days remain, and it rewrites the current and home locations
 * only if they use this landscape.
 */
package app.guide

import ads.RewardVideo.RewardVideoOutcome
import ads.TrialRewards
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.core.HostController
import app.dialogs.PaidFeatureDialog
import app.i18n.Localization
import app.location.LocationInfoCollection
import nativelib.IntentResultCallback
import rs.lib.mp.event.EventListener
import app.backstack.MainFragment
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

/**
 * Shows the trial period dialogs of a landscape.
 */
class LandscapeTrialHandler(host: GuideController, private val landscapeId: String) : Guide(host) {
    /**
     * Looks up the landscape with a hard failure, so landscapeId must be present in
     * LandscapeInfoCollection before this dialog is built.
     */
    private fun showTrialExpiredDialog() {
        val mainFragment = model.getFragment() as MainFragment
        val info: LandscapeInfo = LandscapeInfoCollection.get(landscapeId) ?: error("Required value was null.")
        val dialog = PaidFeatureDialog(mainFragment, Localization.translate("Landscape trial period is over"), null as String?, 1)
        dialog.rewardEnabled = true
        dialog.addButtonText = Localization.translate("Unlock landscape")
        dialog.createRewardController()
        dialog.setRewardText(Localization.unlockDaysText(3))
        // Outcome codes 6, 2 and 5 revert to the village landscape. Any other code applies the
        // reward, stamps the trial start with the current time, saves the info through apply and
        // then shows the unlocked notice.
        dialog.rewardCallback = { result ->
            val outcome = RewardVideoOutcome(result.code)
            when (outcome.code) {
                6, 2, 5 -> {
                    revertToVillage()
                }
                else -> {
                    TrialRewards.applyReward(info, outcome)
                    info.trialTimestamp = Dispatcher.currentTimeMillis()
                    info.apply()
                    showUnlockedDialog()
                }
            }
        }

        dialog.setLegacyFlagA(false)
        dialog.setLegacyFlagB(false)
        dialog.setNotNowVisible(true)
        dialog.setNotNowText(Localization.translate("Select a landscape"))
        // The "not now" button, labelled "Select a landscape", hides the dialog, locks the UI and
        // opens landscape selection. An empty result (no selectedLandscapeId extra) brings the
        // dialog back. A chosen landscape clears the trial fields when no days are left and then
        // dismisses the dialog. The UI is unlocked on both paths.
        dialog.cancelCallback = {
            dialog.dialog.hide()
            mainFragment.lockUi()
            mainFragment.getLandscapeSelection().open(null, object : IntentResultCallback() {
                override fun onResult(intent: Intent) {
                    val id = intent.getStringExtra("selectedLandscapeId")
                    if (id == null) {
                        dialog.dialog.show()
                    } else {
                        if (info.trialDaysCounter == 0) {
                            info.trialTimestamp = (0)
                            info.isRewardedTrial = false
                        }
                        dialog.dialog.dismiss()
                    }
                    mainFragment.unlockUi()
                }
            })
        }
        // Dismissing the dialog routes through revertTrialOnDismiss, so closing it puts the
        // village landscape back on the locations that used this landscape.
        dialog.onDismissAction = Runnable { revertTrialOnDismiss() }
        dialog.show() {}
    }

    /**
     * If the manifest is not loaded yet, the error is reported and the dialog still opens, with a
     * "?" title and image id -1. Any change event from the dialog then ends this guide, unless it
     * has already completed.
     */
    private fun showFullVersionDialog() {
        val info: LandscapeInfo = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        val title: String
        val resId: Int
        if (info.hasManifest) {
            val name = info.manifest.name ?: error("Required value was null.")
            title = Localization.translate(name)
            resId = info.manifest.drawableId
        } else {
            ErrorReporter.report(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
            title = "?"
            resId = -1
        }

        val message = Localization.format("\"{0}\" landscape is a part of Full Version.", title) + " " + Localization.translate("However, you can try it now.")
        var dialog = PaidFeatureDialog(myHost.mainFragment, title, message, 1)
        dialog.addButtonText = Localization.translate("Unlock landscape")
        dialog.setFullVersionDescription(Localization.translate("All the landscapes available in Full Version of YoWindow"))
        dialog.setNotNowVisible(false)
        dialog.imageResId = resId
        // Passes the raw remaining trial day count so the dialog can show how many trial days are
        // left.
        dialog.trialDaysLeft = info.trialDaysCounter
        dialog.show() {}
        // The listener is attached after show, so it only reacts to changes made while the dialog
        // is on screen.
        dialog.changeEvent.add(object : EventListener<Any> {
            override fun onEvent(p0: Any?) {
                if (isCompleted) return
                dismiss()
            }
        })
    }

    /**
     * Closing the unlocked notice ends the guide. The isCompleted check stops dismiss from running
     * on a guide that has already finished.
     */
    private fun onUnlockedDialogDismissed(di: DialogInterface) {
        if (!isCompleted) dismiss()
    }

    /**
     * Shows a plain AlertDialog confirming the unlock. Its three-day message matches the
     * unlockDaysText(3) offered in the expired dialog.
     */
    private fun showUnlockedDialog() {
        val info: LandscapeInfo = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        val title: String
        if (info.hasManifest) {
            val name = info.manifest.name ?: error("Required value was null.")
            title = Localization.translate(name)
        } else {
            ErrorReporter.report(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
            title = "?"
        }

        val builder = AlertDialog.Builder(model.context)
        builder.setTitle(Localization.format("Landscape \"{0}\" unlocked.", title))
        builder.setMessage(Localization.daysLeftText(3))
        var dialog = builder.create()
        dialog.setOnDismissListener { onUnlockedDialogDismissed(it) }
        dialog.show()
    }

    private fun revertTrialOnDismiss() {
        revertToVillage()
    }

    /**
     * Example: the current location uses this landscape and home uses a different one, so only the
     * current location is switched and saved. flushPendingUpdate runs last, after both saves.
     */
    private fun revertToVillage() {
        val info: LandscapeInfo = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        if (info.trialDaysCounter == 0) {
            info.trialTimestamp = (0)
            info.isRewardedTrial = false
        }
        val locationManager = HostController.getInstance().getModel().getLocationManager()
        // Fails hard if there is no current location info.
        val locationInfo = model.getModel().getLocation().getCurrentInfo() ?: error("Required value was null.")
        if (locationInfo.getLandscape() == landscapeId) {
            locationInfo.setLandscapeId("com.yowindow.village")
            locationInfo.apply()
        }
        val home = LocationInfoCollection.findById(locationManager.resolveHomeId())
        if (home != null && home.getLandscape() == landscapeId) {
            home.setLandscapeId("com.yowindow.village")
            home.apply()
        }
        locationManager.flushPendingUpdate()
    }

    /**
     * The zero-counter check comes first, so an expired trial shows the expired dialog even when
     * isRewardedTrial is still true.
     */
    override fun onStart() {
        val info: LandscapeInfo = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        if (info.trialDaysCounter == 0) {
            showTrialExpiredDialog()
            return
        }

        if (info.isRewardedTrial) {
            showUnlockedDialog()
            return
        }

        showFullVersionDialog()
    }
}
