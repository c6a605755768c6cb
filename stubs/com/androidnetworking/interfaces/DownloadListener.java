// Stand-in for android-networking (com.amitshekhar.android:android-networking), which is not served.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface DownloadListener {
    void onDownloadComplete();

    void onError(ANError anError);
}
