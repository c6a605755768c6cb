package yo.host.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.config2.Log2;
import app.core.HostController;
import app.notification.OngoingNotificationController;

/**
 * Foreground service that keeps the ongoing temperature notification (channel "prima") alive.
 * The notification is put up at once with the initial layout, then the controller starts when
 * the host model is loaded. Commands ("yo.notification.UPDATE") go to the controller.
 */
public class OngoingNotificationService extends Service {
    public static boolean debug = false;

    private OngoingNotificationController controller;
    private boolean destroyed;

    @Override
    public void onCreate() {
        super.onCreate();
        if (debug) {
            Log2.log("OngoingNotificationService.onCreate()");
        }
        controller = new OngoingNotificationController(this);
        // startForeground must follow startForegroundService quickly, before the model is loaded.
        controller.startForegroundNotification();
        HostController.getInstance().whenLoaded(() -> {
            if (destroyed || controller == null) {
                return;
            }
            controller.start();
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (debug) {
            Log2.log("OngoingNotificationService.onStartCommand(), intent=" + intent);
        }
        if (controller != null) {
            HostController.getInstance().whenLoaded(() -> {
                if (controller != null) {
                    controller.handleCommand(intent);
                }
            });
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (debug) {
            Log2.log("OngoingNotificationService.onDestroy()");
        }
        destroyed = true;
        if (controller != null && HostController.getInstance().isLoaded()) {
            controller.stop();
        }
        controller = null;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
