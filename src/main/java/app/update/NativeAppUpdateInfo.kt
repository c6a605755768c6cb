/*
 * Adapts the Play library's AppUpdateInfo to AppUpdateInfoBase by passing every query straight
 * through. It keeps nativeInfo visible so AppUpdateController can unwrap it when starting the
 * update flow.
 */
package app.update

import app.update.AppUpdateInfoBase
import com.google.android.play.core.appupdate.AppUpdateInfo

class NativeAppUpdateInfo(val nativeInfo: AppUpdateInfo) : AppUpdateInfoBase {
    override fun isUpdateTypeAllowed(updateType: Int): Boolean {
        return nativeInfo.isUpdateTypeAllowed(updateType)
    }

    override fun installStatus(): Int {
        return nativeInfo.installStatus()
    }

    override fun updateAvailability(): Int {
        return nativeInfo.updateAvailability()
    }
}
