// Stands in for the Play store's side of in-app updates (there is no Play store here): the Play
// library's FakeAppUpdateManager, which offers the version the remote config names as released
// (release_version_code) when it is newer than the installed app's, else no update. Its download
// and install run as the library's fake runs them. The start launcher hands it to
// app.update.AppUpdateController.
package playstore;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class StoreAppUpdateManager extends FakeAppUpdateManager {
    private final Context context;

    public StoreAppUpdateManager(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Task<AppUpdateInfo> getAppUpdateInfo() {
        long released = FirebaseRemoteConfig.getInstance().getLong("release_version_code");
        if (released > installedVersionCode()) {
            setUpdateAvailable((int) released);
        } else {
            setUpdateNotAvailable();
        }
        return super.getAppUpdateInfo();
    }

    private long installedVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
