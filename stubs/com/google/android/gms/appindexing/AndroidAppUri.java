// Stand-in for AndroidAppUri of firebase-appindexing (not served here). It reads a referrer of the
// form android-app://<package>[/<scheme>/<host>/<path>].
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class AndroidAppUri {
    private final Uri uri;

    private AndroidAppUri(Uri uri) {
        this.uri = uri;
    }

    public static AndroidAppUri newAndroidAppUri(Uri uri) {
        if (!"android-app".equals(uri.getScheme())) {
            throw new IllegalArgumentException("android-app scheme is required: " + uri);
        }
        String packageName = uri.getAuthority();
        if (packageName == null || packageName.isEmpty()) {
            throw new IllegalArgumentException("Package name is empty: " + uri);
        }
        return new AndroidAppUri(uri);
    }

    public String getPackageName() {
        return uri.getAuthority();
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
