package app.config2;

import java.util.Map;

/**
 * The app's analytics events (see {@link Analytics}).
 */
public final class AppAnalytics {
    private AppAnalytics() {
    }

    public static void logEvent(String name, Map<?, ?> params) {
        Analytics.logEvent(name, params);
    }
}
