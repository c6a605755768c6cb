/*
 * Connects the TV fragment to the shared app base. It refreshes the page whenever the fragment's
 * layoutWaiter fires and re-dispatches native window open and close as onBlurChange. Permission
 * requests and role changes are routed through the fragment. dispose removes the layout listener
 * before the base cleanup runs.
 */
package tv.search;

import app.main.AppBase;
import app.upsell.StoreLauncher;
import permissions.PermissionResultListener;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import yo.tv.TvFragment;

public class TvAppController extends AppBase {
    /**
     * Refreshes the page each time the fragment's layoutWaiter dispatches.
     */
    private final EventListener locationListener2 = new EventListener() {
        @Override
        public void onEvent(Object event) {
            pageRefresher.refresh();
        }
    };

    /**
     * Dispatched when a native window opens over the landscape or closes again.
     */
    public final Signal onBlurChange = new Signal();
    /**
     * One listener serves both signals, so opening and closing each dispatch onBlurChange with
     * null.
     */
    private final EventListener blurListener = event -> onBlurChange.dispatch(null);

    public TvAppController(TvFragment fragment) {
        super(fragment.getActivity(), "tvApp");
        onNativeWindowOpenSignal.add(blurListener);
        onNativeWindowClosedSignal.add(blurListener);
        this.fragment = fragment;
        fragment.getView();
        fragment.layoutWaiter.add(locationListener2);
    }

    @Override
    public void dispose() {
        ((TvFragment) fragment).layoutWaiter.remove(locationListener2);
        super.dispose();
    }

    @Override
    protected void onContentInit() {
    }

    @Override
    public void onRoleChanged(int activeRole) {
        // Any role change opens the default store with the fragment's activity.
        StoreLauncher.openDefaultStore(fragment.getActivity());
    }

    @Override
    public void requestPermissions(PermissionResultListener listener) {
        ((TvFragment) fragment).requestStoragePermission(listener);
    }

    @Override
    public void requestPermissionsWith(String[] permissions, PermissionResultListener listener) {
        ((TvFragment) fragment).requestPermissionsWithCallback(permissions, listener);
    }
}
