// Stand-in for the ad network's banner on the main screen (ads can't be had here): no banner loads.
package yo.app.view.ads;

/**
 * The banner ad under the landscape of a screen. Without an ad network no banner is ever loaded,
 * so nothing is added to the screen.
 */
public class BannerController {
    /** The screen (an app.main.AppBase) the ad belongs to. */
    private final Object app;
    private boolean started;

    public BannerController(Object app) {
        this.app = app;
    }

    public void start() {
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    public void dispose() {
        started = false;
    }
}
