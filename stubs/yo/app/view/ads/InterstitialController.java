// Stand-in for the ad network's full-screen ad (ads can't be had here): there is never an ad to show.
package yo.app.view.ads;

/**
 * The full-screen ad shown after the splash. Without an ad network there is no ad, so showing one
 * ends at once and the screen goes on as after a closed ad.
 */
public class InterstitialController {
    /** The screen (an app.main.AppBase) the ad belongs to. */
    private final Object app;

    public InterstitialController(Object app) {
        this.app = app;
    }

    private boolean started;

    /**
     * Starts loading an ad; without an ad network none ever arrives.
     */
    public void start() {
        started = true;
    }

    /**
     * @param onClosed runs when the ad is closed, here right away
     */
    public void showYoInterstitial(Runnable onClosed) {
        if (onClosed != null) {
            onClosed.run();
        }
    }

    /**
     * Stops loading and showing ads.
     */
    public void stop() {
        started = false;
    }

    public void dispose() {
    }
}
