// Stand-in for the ad network's native full-screen ad dialog (ads can't be had here): no dialog opens.
package yo.app.view.ads;

import androidx.fragment.app.Fragment;

/**
 * The native ad shown in a dialog over the main screen after the splash. Without an ad network
 * there is no ad, so the dialog does not open and the screen goes on as after a closed dialog.
 */
public class NativeInterstitialController extends NativeSplashAdController {
    private final Fragment fragment;

    public NativeInterstitialController(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * @param onClosed runs when the dialog is closed, here right away
     */
    public void openDialog(Runnable onClosed) {
        if (onClosed != null) {
            onClosed.run();
        }
    }
}
