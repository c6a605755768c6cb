// Stands in for the Play store's side of in-app updates (there is no Play store here): the Play
// library's FakeAppUpdateManager, which offers the version the remote config names as released
// (release_version_code) when it is newer than the installed app's, else no update. Its download
// and install run as the library's fake runs them. The user's answer in its update dialog comes
// back, as the store's, as the result of the activity that started the flow: RESULT_OK accepted,
// RESULT_CANCELED rejected. The start launcher hands it to app.update.AppUpdateController.
package playstore;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.alarms.DeviceUtils;

public class StoreAppUpdateManager extends FakeAppUpdateManager {
    private final Context context;
    private Activity flowActivity;
    private int flowRequestCode;

    public StoreAppUpdateManager(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Task<AppUpdateInfo> getAppUpdateInfo() {
        long released = FirebaseRemoteConfig.getInstance().getLong("release_version_code");
        if (released > DeviceUtils.getVersionCode(context)) {
            setUpdateAvailable((int) released);
        } else {
            setUpdateNotAvailable();
        }
        return super.getAppUpdateInfo();
    }

    @Override
    public boolean startUpdateFlowForResult(AppUpdateInfo info, int updateType, Activity activity, int requestCode) {
        flowActivity = activity;
        flowRequestCode = requestCode;
        return super.startUpdateFlowForResult(info, updateType, activity, requestCode);
    }

    @Override
    public void userAcceptsUpdate() {
        boolean shown = isConfirmationDialogVisible() || isImmediateFlowVisible();
        super.userAcceptsUpdate();
        if (shown) reportResult(Activity.RESULT_OK);
    }

    @Override
    public void userRejectsUpdate() {
        boolean shown = isConfirmationDialogVisible() || isImmediateFlowVisible();
        super.userRejectsUpdate();
        if (shown) reportResult(Activity.RESULT_CANCELED);
    }

    /**
     * The store's screen has closed: the activity gets its result on the main thread, as the
     * system hands it on.
     */
    private void reportResult(int resultCode) {
        Activity activity = flowActivity;
        int requestCode = flowRequestCode;
        new Handler(Looper.getMainLooper()).post(() -> activity.onActivityResult(requestCode, resultCode, null, null));
    }
}
