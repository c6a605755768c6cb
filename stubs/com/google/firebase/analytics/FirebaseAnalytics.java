// Stand-in for FirebaseAnalytics of firebase-analytics (not served here). Events and user
// properties are kept in memory (the last 500 events) and written to the log; nothing is sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final int MAX_EVENTS = 500;
    private static FirebaseAnalytics instance;

    private final List<LoggedEvent> events = new ArrayList<>();
    private final Map<String, String> userProperties = new HashMap<>();

    private FirebaseAnalytics() {
    }

    /**
     * The context is ignored here, so even null works, while the real getInstance requires a
     * non-null context.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Any event name is kept and logged here, while the real FirebaseAnalytics checks event names,
     * for example their length, and drops invalid events.
     */
    public void logEvent(String name, Bundle params) {
        Bundle copy = params == null ? null : new Bundle(params);
        synchronized (events) {
            if (events.size() == MAX_EVENTS) {
                events.remove(0);
            }
            events.add(new LoggedEvent(name, copy));
        }
        Log.d(TAG, "event " + name + (copy == null ? "" : " " + copy));
    }

    public void setUserProperty(String name, String value) {
        synchronized (userProperties) {
            if (value == null) {
                userProperties.remove(name);
            } else {
                userProperties.put(name, value);
            }
        }
        Log.d(TAG, "user property " + name + "=" + value);
    }

    /** The events logged so far, oldest first (for tests and the launcher's report). */
    public List<LoggedEvent> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    public static final class Event {
        public static final String SCREEN_VIEW = "screen_view";

        private Event() {
        }
    }
}
