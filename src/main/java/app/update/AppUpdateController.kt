/*
 * Connects the Play AppUpdateManager to the controller base. Checks come from createCheck, and
 * startUpdateFlow registers one install listener that forwards each install status to
 * installStatusSignal. stopListening, cancel, or a failed flow start each unregister it again.
 */
package app.update

import android.app.Activity
import android.content.IntentSender
import app.config2.ErrorReporter
import app.update.AppUpdateCheckBase
import app.update.AppUpdateControllerBase
import app.update.AppUpdateInfoBase
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import app.config2.Log2
import core.RsSystemContext

class AppUpdateController : AppUpdateControllerBase() {
    /**
     * The companion's updateManager is read once here, so it must be set before the controller is
     * constructed.
     */
    val appUpdateManager: AppUpdateManager = updateManager ?: AppUpdateManagerFactory.create(RsSystemContext.geti().context)
    /**
     * A single listener instance is kept so unregisterListener removes the same object that
     * registerListener added.
     */
    private val installListener: InstallStateUpdatedListener = InstallStateUpdatedListener { state -> onInstallStateUpdate(state) }

    private fun onInstallStateUpdate(state: InstallState) {
        var status = state.installStatus()
        Log2.log("AppUpdateController.onStateUpdate(), state.status=" + status)
        installStatusSignal.dispatch(status)
    }

    override fun completeUpdate() {
        appUpdateManager.completeUpdate()
    }

    override fun stopListening() {
        appUpdateManager.unregisterListener(installListener)
    }

    override fun createCheck(): AppUpdateCheckBase {
        return AppUpdateCheck(this)
    }

    override fun startUpdateFlow(appUpdateInfo: AppUpdateInfoBase, updateType: Int, activity: Activity, requestCode: Int) {
        // Registered before the flow starts, so status updates raised during the flow reach
        // installStatusSignal.
        appUpdateManager.registerListener(installListener)
        try {
            // The info must be a NativeAppUpdateInfo, as produced by AppUpdateCheck, or the cast
            // throws.
            appUpdateManager.startUpdateFlowForResult(
                (appUpdateInfo as NativeAppUpdateInfo).nativeInfo,
                updateType,
                activity,
                requestCode,
            )
        } catch (e: IntentSender.SendIntentException ) {
            // On failure, report the error and stop listening for install state
            Log2.log("Exception...\n" + e.toString())
            ErrorReporter.report(e)
            appUpdateManager.unregisterListener(installListener)
        }
    }

    override fun cancel() {
        // Listeners receive status 20 before the install listener is removed.
        installStatusSignal.dispatch(20)
        appUpdateManager.unregisterListener(installListener)
    }

    companion object {
        /**
         * The store's update manager; null: the Play store's own. A host without the Play store
         * hands in another (the start launcher: the Play library's FakeAppUpdateManager).
         */
        @JvmStatic
        var updateManager: AppUpdateManager? = null
    }
}
