/*
 * App model for the daydream service. It refreshes the page whenever the service signals a wake,
 * grants every permission request at once, and applies the saved daydream volume before
 * preloading. The wake listener is added in the constructor and removed in dispose.
 */
package daydream;

import android.content.pm.PackageManager;

import app.main.AppBase;

import permissions.PermissionResultListener;

import rs.lib.mp.event.EventListener;

import yo.daydream.YoDreamService;

/**
 * A scene in daydream mode
 */
public class DaydreamScene extends AppBase {
    private YoDreamService service;
    private final EventListener wakeListener = new EventListener() {

        @Override
        public void onEvent(Object event) {
            pageRefresher.refresh();

        }
    };

    public DaydreamScene(YoDreamService service) {
        super(service, "daydream");
        this.service = service;
        service.wakeSignal.add(wakeListener);
    }

    @Override
    public void dispose() {
        super.dispose();
        service.wakeSignal.remove(wakeListener);
    }

    @Override
    public void requestPermissionsWith(String[] permissions, PermissionResultListener l) {
        // Replies with one PERMISSION_GRANTED entry however many permissions were asked for,
        // without asking the system.
        l.onResult(new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Override
    public void requestPermissions(PermissionResultListener l) {
        l.onResult(new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Override
    protected void onPreloadStarting() {
        updateVolume();
    }

    protected void updateVolume() {
        // DaydreamOptions returns 0 when no volume has been saved.
        float volume = DaydreamOptions.getVolume();
        getSoundPlayer().setVolume(volume);
    }

    @Override
    public void onRoleChanged(int index) {

    }

    @Override
    protected void onContentInit() {

    }
}
