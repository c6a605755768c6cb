package yo.daydream;

import android.service.dreams.DreamService;
import android.widget.FrameLayout;

import app.config2.Log2;
import app.core.HostController;
import daydream.DaydreamOptions;
import daydream.DaydreamScene;
import rs.lib.mp.event.Signal;

/**
 * The screensaver (daydream): the landscape scene shown full screen while the device is idle or
 * docked, with the dream's own volume (DaydreamScene reads DaydreamOptions).
 */
public class YoDreamService extends DreamService {
    /**
     * Dispatched each time dreaming starts, so the scene refreshes its landscape and weather.
     */
    public final Signal wakeSignal = new Signal();
    private DaydreamScene scene;
    private FrameLayout container;
    private boolean attached;
    private boolean dreaming;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log2.log("YoDreamService.onAttachedToWindow()");
        attached = true;
        setInteractive(false);
        setFullscreen(DaydreamOptions.isFullscreen());
        // Night mode dims the screen.
        setScreenBright(!DaydreamOptions.isNightMode());
        container = new FrameLayout(this);
        setContentView(container);
        // The scene needs the host model; it is built once the model is loaded.
        HostController.getInstance().loadModelWith(() -> createScene());
    }

    private void createScene() {
        if (!attached || scene != null) return;
        scene = new DaydreamScene(this);
        scene.onCreateApp();
        scene.beginPreload(container);
        if (dreaming) {
            startScene();
        }
    }

    private void startScene() {
        scene.start();
        scene.resume();
        wakeSignal.dispatch(null);
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        dreaming = true;
        if (scene != null) {
            startScene();
        }
    }

    @Override
    public void onDreamingStopped() {
        dreaming = false;
        if (scene != null) {
            scene.pause();
            scene.stop();
        }
        super.onDreamingStopped();
    }

    @Override
    public void onDetachedFromWindow() {
        attached = false;
        if (scene != null) {
            scene.dispose();
            scene = null;
        }
        super.onDetachedFromWindow();
    }
}
