// Stand-in for FirebaseRemoteConfig of firebase-config (not served here). Values come from the
// in-app defaults (setDefaultsAsync reads the usual <defaultsMap><entry><key/><value/></entry> XML
// resource) and from the activated fetched values. The config server is the source a run gives in
// the setting yo.remoteconfig.url: a URL (http:, file:) or a file path of a JSON object whose
// members are the keys and their values. With none given, fetch brings no values and the defaults
// stay in force.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public final class FirebaseRemoteConfig {
    private static final Pattern TRUE_PATTERN = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final Map<String, String> defaults = new HashMap<>();
    public static final String SOURCE_PROPERTY = "yo.remoteconfig.url";

    // Values of the last activated fetch.
    private final Map<String, String> active = new HashMap<>();
    // Values of the last fetch, not yet activated; null when there are none.
    private Map<String, String> fetched;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** Reads the defaults XML resource and merges its entries into the defaults. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> parsed = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null && value != null) {
                            parsed.put(key, value);
                        }
                        key = null;
                        value = null;
                    }
                    tag = null;
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        synchronized (this) {
            defaults.putAll(parsed);
        }
        return Tasks.forResult(null);
    }

    /** Reads the values from the source in the background; with no source, nothing new comes. */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        String source = System.getProperty(SOURCE_PROPERTY, "");
        if (source.isEmpty()) {
            return Tasks.forResult(null);
        }
        TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        new Thread(() -> {
            try (InputStream in = (source.matches("[a-z]+:.*") ? new URL(source) : new File(source).toURI().toURL()).openStream()) {
                JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                Map<String, String> values = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    values.put(key, String.valueOf(json.get(key)));
                }
                synchronized (this) {
                    fetched = values;
                }
                result.setResult(null);
            } catch (Exception e) {
                result.setException(e);
            }
        }, "FirebaseRemoteConfig.fetch").start();
        return result.getTask();
    }

    /** Makes the last fetched values active; true when a fetch brought values. */
    public synchronized Task<Boolean> activate() {
        if (fetched == null) {
            return Tasks.forResult(false);
        }
        active.clear();
        active.putAll(fetched);
        fetched = null;
        return Tasks.forResult(true);
    }

    public synchronized String getString(String key) {
        String value = rawValue(key);
        return value != null ? value : "";
    }

    public synchronized boolean getBoolean(String key) {
        String value = rawValue(key);
        return value != null && TRUE_PATTERN.matcher(value.trim()).matches();
    }

    public synchronized long getLong(String key) {
        String value = rawValue(key);
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(value.trim());
            } catch (NumberFormatException e2) {
                return 0L;
            }
        }
    }

    private String rawValue(String key) {
        String value = active.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value;
    }
}
