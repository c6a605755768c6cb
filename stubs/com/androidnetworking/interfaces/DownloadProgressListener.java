// Stand-in for android-networking (com.amitshekhar.android:android-networking), which is not served.
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
