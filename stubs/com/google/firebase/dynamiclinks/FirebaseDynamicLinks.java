// Stand-in for FirebaseDynamicLinks of firebase-dynamic-links (not served here): hands out
// DynamicLink builders that know the app's package name.
package com.google.firebase.dynamiclinks;

import com.google.firebase.FirebaseApp;

public final class FirebaseDynamicLinks {
    private static FirebaseDynamicLinks instance;

    private final String packageName;

    private FirebaseDynamicLinks(String packageName) {
        this.packageName = packageName;
    }

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            instance = new FirebaseDynamicLinks(FirebaseApp.getInstance().getApplicationContext().getPackageName());
        }
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder(packageName);
    }
}
