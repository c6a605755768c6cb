/*
 * Keeps the wallpaper redrawn after each moment model change while the updater is enabled.
 * setEnabled adds or removes one shared listener on the moment model's change event, and that
 * listener invalidates the engine's screen and requests a GL render. The engine and its stage
 * model must already exist whenever the enabled state actually changes.
 */
package yo.wallpaper;

import app.config2.Log2;

import app.moment.MomentModel;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import wallpaper.WallpaperController;

public class BackgroundUpdater {
    private EventListener momentListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            Log2.log("BackgroundUpdate.onMomentModelChange()");
            // Invalidates the wallpaper screen, then asks the GL view for a frame; rendering is on
            // request, not continuous.
            host.getEngine().getView().getScreen().invalidate();
            host.getEngine().glView.requestRender();
        }
    };
    private WallpaperController host;
    private boolean enabled = false;

    public BackgroundUpdater(WallpaperController host) {
        this.host = host;
    }

    public void disable() {
        setEnabled(false);
    }

    public void setEnabled(boolean isEnabled) {
        // Repeated calls with the current value return here, so the listener is never added twice
        // or removed when it is not attached.
        if (enabled == isEnabled) return;
        enabled = isEnabled;
        MomentModel momentModel = host.getEngine().getStageModel().getMomentModel();
        if (!isEnabled) {
            momentModel.getChangeEvent().remove(momentListener);
        }
        else {
            momentModel.getChangeEvent().add(momentListener);
        }
    }
}
