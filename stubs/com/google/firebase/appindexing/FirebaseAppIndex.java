// Stand-in for FirebaseAppIndex of firebase-appindexing (not served here). There is no on-device
// search index service here: updated entries are kept in memory, keyed by URL.
package com.google.firebase.appindexing;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FirebaseAppIndex {
    private static FirebaseAppIndex instance;

    private final Map<String, Indexable> entries = new LinkedHashMap<>();

    private FirebaseAppIndex() {
    }

    public static synchronized FirebaseAppIndex getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAppIndex();
        }
        return instance;
    }

    public Task<Void> update(Indexable... indexables) {
        synchronized (entries) {
            for (Indexable indexable : indexables) {
                if (indexable.getUrl() == null) {
                    return Tasks.forException(new IllegalArgumentException("Indexable has no URL"));
                }
            }
            for (Indexable indexable : indexables) {
                entries.put(indexable.getUrl(), indexable);
            }
        }
        return Tasks.forResult(null);
    }
}
