/*
 * Started service that asks the host's scene manager to update on each start command. It returns
 * START_STICKY so the system recreates it after killing it, and it refuses binding by returning
 * null from onBind.
 */
package yo.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.core.HostController;

import app.config2.Log2;

public class WidgetUpdateService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log2.verbose("WidgetUpdateService.onStartCommand(), startId=" + startId);
        HostController.getInstance().getSceneManager().update();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log2.verbose("WidgetUpdateService.onDestroy()");
    }
}
