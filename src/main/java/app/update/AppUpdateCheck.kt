/*
 * Runs one asynchronous Play update-info request for the check base. The success listener wraps
 * the result and calls done, and the failure listener ends the check with a translated error.
 */
package app.update

import android.os.Build
import app.i18n.Localization
import app.update.AppUpdateCheckBase
import com.google.android.play.core.appupdate.AppUpdateInfo
import rs.lib.mp.RsError

class AppUpdateCheck(
    private val appUpdate: AppUpdateController,
) : AppUpdateCheckBase() {
    private fun onInfoSuccess(nativeInfo: AppUpdateInfo) {
        info = NativeAppUpdateInfo(nativeInfo)
        done()
    }

    private fun onInfoFailure(e: Exception) {
        // Only a generic translated message is reported, not the exception's detail.
        errorFinish(RsError("error", Localization.translate("Error")))
    }

    protected override fun doStart() {
        // Throws below API 21 instead of reporting through errorFinish.
        if (Build.VERSION.SDK_INT < 21) {
            throw IllegalStateException("App update is only available starting from API 21")
        }
        val task = appUpdate.appUpdateManager.appUpdateInfo
        task.addOnSuccessListener { appUpdateInfo -> onInfoSuccess(appUpdateInfo) }
        task.addOnFailureListener { e -> onInfoFailure(e) }
    }
}
