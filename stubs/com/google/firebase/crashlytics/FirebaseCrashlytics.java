// Stand-in for FirebaseCrashlytics of firebase-crashlytics (not served here). Log lines, custom
// keys and recorded errors go to the log (the last 100 lines and the keys are kept in memory);
// nothing is uploaded.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final int MAX_LOG_LINES = 100;
    private static FirebaseCrashlytics instance;

    private final ArrayDeque<String> logLines = new ArrayDeque<>();
    private final Map<String, String> customKeys = new LinkedHashMap<>();

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void log(String message) {
        synchronized (logLines) {
            // Only the last 100 lines are kept here, while the real Crashlytics bounds its log by
            // size (64 kB).
            if (logLines.size() == MAX_LOG_LINES) {
                logLines.removeFirst();
            }
            logLines.addLast(message);
        }
        Log.d(TAG, message);
    }

    public void setCustomKey(String key, long value) {
        putKey(key, Long.toString(value));
    }

    public void setCustomKey(String key, boolean value) {
        putKey(key, Boolean.toString(value));
    }

    public void setCustomKey(String key, int value) {
        putKey(key, Integer.toString(value));
    }

    public void setCustomKey(String key, float value) {
        putKey(key, Float.toString(value));
    }

    public void setCustomKey(String key, String value) {
        putKey(key, value);
    }

    public void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "A null value was passed to recordException. Ignoring.");
            return;
        }
        String keys;
        synchronized (customKeys) {
            keys = customKeys.toString();
        }
        Log.w(TAG, "non-fatal error, keys=" + keys, throwable);
    }

    /**
     * Any number of keys is kept here, while the real Crashlytics keeps at most 64 custom keys.
     */
    private void putKey(String key, String value) {
        synchronized (customKeys) {
            customKeys.put(key, value);
        }
    }
}
