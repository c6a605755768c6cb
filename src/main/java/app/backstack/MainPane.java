/*
 * Adapts MainFragment to AppBase. The page refreshes whenever the fragment's landscapeMonitor
 * fires, and role changes and permission requests are forwarded to the fragment. The listener is
 * added in the constructor and removed in dispose. After dispose, fragment is null, so the
 * forwarding methods depend on being called before it.
 */
package app.backstack;

import app.cleanup.CleanupHelper;
import app.main.AppBase;

import permissions.PermissionResultListener;

import rs.lib.mp.event.EventListener;

public class MainPane extends AppBase {
    /**
     * Ignores the event's content and always refreshes the whole page.
     */
    private final EventListener eventListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            pageRefresher.refresh();
        }
    };

    private CleanupHelper cleanupHelper;

    public MainPane(MainFragment mainFragment) {
        super(mainFragment.getActivity(), "app");

        // fragment must be set before the cast and subscription below, and the other overrides
        // rely on it until dispose.
        fragment = mainFragment;
        MainFragment home = (MainFragment)fragment;
        home.landscapeMonitor.addListener(eventListener);
    }
    
    @Override
    public void dispose() {
        super.dispose();
        ((MainFragment)fragment).landscapeMonitor.removeListener(eventListener);
        fragment = null;
        if (cleanupHelper != null) {
            cleanupHelper.dispose();
            cleanupHelper = null;
        }
    }

    @Override
    protected void onContentInit() {
    }

    @Override
    public void onRoleChanged(int selected) {
        ((MainFragment)fragment).openSubscriptionFlow(selected);
    }

    @Override
    public void requestPermissions(PermissionResultListener l) {
        ((MainFragment)fragment).requestStoragePermission(l);
    }

    @Override
    public void requestPermissionsWith(String[] requestPermissions, PermissionResultListener resultListener) {
        ((MainFragment)fragment).requestPermissions(requestPermissions, resultListener);
    }
}
