/*
 * Lazily creates one process-wide monitor from the app context and answers whether the active
 * network reports internet capability. getInstance is synchronized, so concurrent first calls
 * build a single instance. isConnected asks ConnectivityManager again on each call and keeps no
 * state.
 */
package j4;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import core.AppContext;

/**
 * Tells whether the device has a network connection now.
 */
public final class NetworkMonitor {
    private static NetworkMonitor instance;

    private final Context context;

    private NetworkMonitor(Context context) {
        // Prefers the application context so the singleton holds no activity, and falls back to
        // the given context when there is none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized NetworkMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitor(AppContext.getInstance().getContext());
        }
        return instance;
    }

    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        Network network = cm.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
