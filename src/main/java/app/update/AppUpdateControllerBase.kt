package app.update

import android.app.Activity
import rs.lib.mp.event.Signal

/**
 * In-app update through a store (Play Core in the app): update info checks, the update flow and
 * the install status of a flexible update (installStatusSignal).
 */
abstract class AppUpdateControllerBase {
    @JvmField
    val installStatusSignal = Signal<Int>()

    val statusEvents: Signal<Int>
        get() = installStatusSignal

    /**
     * A new, not started check of the update info.
     */
    fun requestInfo(): AppUpdateCheckBase = createCheck()

    fun startUpdateFlowForResult(appUpdateInfo: AppUpdateInfoBase, updateType: Int, activity: Activity, requestCode: Int) {
        startUpdateFlow(appUpdateInfo, updateType, activity, requestCode)
    }

    /**
     * The flow's dialog has answered. Install states are still followed, as a flexible update
     * downloads after the answer, until release().
     */
    fun clearUpdateState() {
    }

    fun release() {
        stopListening()
        installStatusSignal.removeAll()
    }

    abstract fun completeUpdate()

    abstract fun stopListening()

    abstract fun createCheck(): AppUpdateCheckBase

    abstract fun startUpdateFlow(appUpdateInfo: AppUpdateInfoBase, updateType: Int, activity: Activity, requestCode: Int)

    abstract fun cancel()
}
