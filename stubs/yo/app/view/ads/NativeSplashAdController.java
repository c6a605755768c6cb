// Stand-in for the ad network's native (in-app drawn) ad (ads can't be had here): no ad loads.
package yo.app.view.ads;

/**
 * A native ad drawn by the app. Without an ad network no ad is ever loaded.
 */
public class NativeSplashAdController {
    private boolean disposed;

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
    }
}
