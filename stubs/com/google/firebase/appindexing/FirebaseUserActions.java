// Stand-in for FirebaseUserActions of firebase-appindexing (not served here). Started actions are
// kept in memory until they are ended; nothing is reported anywhere.
package com.google.firebase.appindexing;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseUserActions {
    private static FirebaseUserActions instance;

    private final List<Action> running = new ArrayList<>();

    private FirebaseUserActions() {
    }

    public static synchronized FirebaseUserActions getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseUserActions();
        }
        return instance;
    }

    public Task<Void> start(Action action) {
        synchronized (running) {
            running.add(action);
        }
        // The task is already complete when returned, while the real start goes to the on-device
        // service and completes later.
        return Tasks.forResult(null);
    }

    public Task<Void> end(Action action) {
        boolean removed;
        synchronized (running) {
            removed = running.remove(action);
        }
        if (!removed) {
            return Tasks.forException(new IllegalStateException("Action was not started: " + action.getName()));
        }
        return Tasks.forResult(null);
    }
}
