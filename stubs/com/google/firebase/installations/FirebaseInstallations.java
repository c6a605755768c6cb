// Stand-in for FirebaseInstallations of firebase-installations (not served here). The
// installation id is made on this device: 16 random bytes in URL-safe base64 (22 characters),
// kept in the app's shared preferences so it stays the same for the life of the install.
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public final class FirebaseInstallations {
    private static final String PREFS = "firebase_installations";
    private static final String KEY_ID = "fid";
    private static FirebaseInstallations instance;

    private final Context context;

    private FirebaseInstallations(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null) {
            instance = new FirebaseInstallations(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    public synchronized Task<String> getId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            id = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            prefs.edit().putString(KEY_ID, id).apply();
        }
        return Tasks.forResult(id);
    }
}
